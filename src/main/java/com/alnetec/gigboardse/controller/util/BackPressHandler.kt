/*
 * Makes the back button exit only on a second press within 2000 ms of the first; the first press
 * just shows a toast.
 */
package com.alnetec.gigboardse.controller.util

import android.app.Activity
import android.widget.Toast

class BackPressHandler(private val activity: Activity) {

    private val message = "Press back button again to exit"
    private var backKeyPressedTime: Long = 0
    /**
     * Built once so the exiting press cancels the same toast the first press showed.
     */
    private var toast: Toast = RhinoToast.makeRhinoToast(activity, RToast.NORMAL, message)

    fun onBackPressed() {

        // A second press within 2 seconds exits the app.
        if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
            backKeyPressedTime = System.currentTimeMillis()
            toast.show()
            return
        }
        if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
            toast.cancel()
            activity.finishAffinity()
        }
    }

}
