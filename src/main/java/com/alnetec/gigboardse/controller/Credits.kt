/*
 * Hides the credits panel at startup. After that, creditToggle opens it through popAnimate while
 * it is gone and hides it otherwise.
 */
package com.alnetec.gigboardse.controller

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout

import com.alnetec.gigboardse.R

class Credits(activity: MainActivity) {
    init {
        activity.findViewById<LinearLayout>(R.id.creditView).visibility = View.GONE
        activity.findViewById<ImageButton>(R.id.creditToggle).setOnClickListener { _ ->
            if(activity.findViewById<LinearLayout>(R.id.creditView).visibility == View.GONE){
                activity.popAnimate.togglePopupLayout(activity.findViewById(R.id.creditView))
            } else {
                activity.popAnimate.hidePopup(activity.findViewById(R.id.creditView))
            }
        }
    }
}
