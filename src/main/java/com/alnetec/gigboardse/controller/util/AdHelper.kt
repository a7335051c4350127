package com.alnetec.gigboardse.controller.util

import android.content.Context
import android.util.Log
import android.widget.LinearLayout
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.alnetec.gigboardse.R
import com.alnetec.gigboardse.controller.MainActivity

/**
 * Loads a banner into the activity's adLayout and preloads one interstitial. Construct it only
 * after the activity's content view is set, since init looks the layout up.
 */
class AdHelper(context: Context) {

    /**
     * Throws ClassCastException unless the context is a MainActivity.
     */
    private val activity = context as MainActivity

    /** The banner ad to show.  */
    lateinit var mAdView: AdView

    /** The interstitial ad to show.  */
    var mInterstitialAd: InterstitialAd? = null

    /**
     * These must stay declared above init: initializers run in source order, and init already uses
     * them.
     */
    private val adBanner : String = activity.getString(R.string.ad_banner)
    private val adInter : String = activity.getString(R.string.ad_inter)

    init{
        initAppId()
        val mBannerAdLayout = activity.findViewById<LinearLayout>(R.id.adLayout)
        loadBannerAd(mBannerAdLayout)
        //set back_full_ad
        initInterstitialAd()
    }

    /** AppID  */
    private fun initAppId() {

        val testDeviceIds = ArrayList<String>()
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB")
        testDeviceIds.add("B50F648A9377230541972FD7650E4703")

        val configuration = RequestConfiguration.Builder()
            .setTestDeviceIds(testDeviceIds)
            .build()

        // The test device list is applied before initialize and before either ad request below is
        // built.
        MobileAds.setRequestConfiguration(configuration)

        MobileAds.initialize(activity) {}
        MobileAds.setAppMuted(true)
    }

    /** AD banner  */
    private fun loadBannerAd(adLayout: LinearLayout) {
        // Create an ad request.
        mAdView = AdView(activity)
        // Size and unit id have to be set before loadAd.
        mAdView.adSize = AdSize.BANNER
        val adRequest = AdRequest.Builder().build()
        mAdView.adUnitId = adBanner
        mAdView.loadAd(adRequest)
        adLayout.addView(mAdView)
    }

    /**
     * 인터스티셜 광고(전면광고) 로드
     */
    private fun initInterstitialAd() {
        val adRequest = AdRequest.Builder().build()
        // Loading is asynchronous; until onAdLoaded runs, mInterstitialAd is null and
        // showInterstitial does nothing.
        InterstitialAd.load(activity, adInter, adRequest, object :
            InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                Log.d("CRUX", "Ad was loaded.")
                mInterstitialAd = interstitialAd
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d("CRUX", adError.message)
                mInterstitialAd = null
            }
        })
    }

    /**
     * 인터스티셜 광고(전면광고) show
     */
    fun showInterstitial() {
        mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {

            // Each ad is shown once; dismissal clears it and starts loading the next.
            override fun onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                Log.d("CRUX", "Ad was dismissed.")
                // Don't forget to set the ad reference to null so you
                // don't show the ad a second time.
                mInterstitialAd = null

                // Preload the next interstitial ad.
                initInterstitialAd()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when fullscreen content failed to show.
                Log.d("CRUX", "Ad failed to show.")
                // Don't forget to set the ad reference to null so you
                // don't show the ad a second time.
                mInterstitialAd = null

                // Preload the next interstitial ad.
                initInterstitialAd()
            }

            override fun onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
                Log.d("CRUX", "Ad showed fullscreen content.")
            }
        }
        mInterstitialAd?.show(activity)
    }
}
