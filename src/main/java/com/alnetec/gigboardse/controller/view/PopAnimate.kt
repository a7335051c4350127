/*
 * Fades popup views in and out of the activity's popup container, one at a time. togglePopupLayout
 * first asks clearPopup to start hiding a visible LinearLayout or RelativeLayout child, then shows
 * the new layout at once or after one fade duration.
 */
package com.alnetec.gigboardse.controller.view

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.alnetec.gigboardse.R
import com.alnetec.gigboardse.controller.MainActivity

class PopAnimate (private val activity : MainActivity)
{
    /**
     * One value serves the fade-in, the fade-out and both delays, so a delayed show begins as the
     * previous fade-out ends.
     */
    private val duration = 500L


    /**
     * Fades the layout in, waiting for a visible popup to fade out first
     */
    fun togglePopupLayout(layout : View)
    {
        if (clearPopup())
            showPopup(layout)
        else
            Handler(Looper.getMainLooper()).postDelayed({ showPopup(layout) }, duration)
    }


    /** Starts hiding the first visible popup; returns true if none was visible */
    internal fun clearPopup(): Boolean
    {
        var isPopupclear = true
        // Only the first visible LinearLayout or RelativeLayout child is hidden, and other child
        // types are skipped; an empty container returns true.
        for (i in 0 until activity.findViewById<FrameLayout>(R.id.popup).childCount)
        {
            val getChild = activity.findViewById<FrameLayout>(R.id.popup).getChildAt(i)
            if (getChild is LinearLayout || getChild is RelativeLayout)
            {
                if (getChild.visibility == View.VISIBLE)
                {
                    hidePopup(getChild)
                    isPopupclear = false
                    break
                }
            }
        }
        return isPopupclear
    }


    private fun showPopup(layout : View)
    {
        layout.visibility = View.VISIBLE
        val fadeIn : Animation = AlphaAnimation(0f, 1f)
        fadeIn.duration = duration
        layout.startAnimation(fadeIn)
    }


    /** Fades the layout out, hides it afterwards and shows an interstitial ad */
    fun hidePopup(layout : View)
    {
        val fadeOut : Animation = AlphaAnimation(1f, 0f)
        fadeOut.duration = duration
        layout.startAnimation(fadeOut)

        // AlphaAnimation only draws the fade and leaves visibility as it was, so the view is set
        // to GONE once the fade has run.
        Handler(Looper.getMainLooper()).postDelayed({ layout.visibility = View.GONE }, duration)

        // Runs on every hide, including hides started by togglePopupLayout.
        activity.adHelper.showInterstitial()
    }
}
