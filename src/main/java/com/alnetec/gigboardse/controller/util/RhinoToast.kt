/*
 * Builds styled Toasty toasts whose colour and icon follow the RToast severity and whose duration
 * grows with message length; rhinoToast builds one and shows it at once.
 */
package com.alnetec.gigboardse.controller.util

import android.content.Context
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import com.alnetec.gigboardse.R
import es.dmoral.toasty.Toasty

object RhinoToast {

    /**
     * Returns the toast without showing it, so callers can show or cancel it later. Duration
     * example: a 25-character message gives 2500, kept as is; 10 characters give 1000, raised to
     * 2000; 40 give 4000, capped at 3500.
     */
    fun makeRhinoToast(context: Context, toast: RToast, message: String): Toast {

        // Display time scales with message length, kept between 2000 and 3500.
        val duration = when(val length = message.length * 100){
            in 0..1999 -> 2000
            in 2000..3500 -> length
            else -> 3500
        }

        val resID : Int
        val drawableID : Int

        when(toast){
            RToast.NORMAL -> {
                resID = R.color.toastNormal
                drawableID = R.drawable.ic_check_white_24dp
            }
            RToast.WARNING -> {
                resID = R.color.toastWarning
                drawableID = R.drawable.ic_info_outline_white_24dp
            }
            RToast.ERROR -> {
                resID = R.color.toastError
                drawableID = R.drawable.ic_clear_white_24dp
            }
        }

        // Resolves the colour resource from the context's resources with no theme applied.
        val color = ResourcesCompat.getColor(context.resources, resID,null)
        return Toasty.custom(context, message, drawableID, color, duration,true,true)
    }

    fun rhinoToast(context: Context, toast: RToast, message: String) {
        makeRhinoToast(context, toast, message).show()
    }

}
