/*
 * Stand-in for the AdMob SDK (com.google.android.gms.ads), which no registry here serves.
 * Only the members AdHelper calls; nothing is requested and nothing loads.
 */
package com.google.android.gms.ads

import android.content.Context
import android.view.View

open class AdError(val message: String)

class LoadAdError(message: String) : AdError(message)

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize private constructor() {
    companion object {
        val BANNER = AdSize()
    }
}

/** An empty banner view: it takes its size and unit id, loads nothing and shows nothing. */
class AdView(context: Context) : View(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null

    fun loadAd(request: AdRequest) {}
    fun resume() {}
    fun pause() {}
    fun destroy() {}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = setMeasuredDimension(0, 0)
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds: List<String> = emptyList()
        fun setTestDeviceIds(ids: List<String>) = apply { testDeviceIds = ids }
        fun build() = RequestConfiguration(testDeviceIds)
    }
}

object MobileAds {
    fun setRequestConfiguration(configuration: RequestConfiguration) {}
    fun initialize(context: Context, onComplete: () -> Unit) = onComplete()
    fun setAppMuted(muted: Boolean) {}
}
