package com.alnetec.gigboardse.controller.util

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

object Utility {

    // Shows the soft keyboard for the view that has just taken focus
    fun showKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        activity.currentFocus?.let { imm.showSoftInput(it, InputMethodManager.SHOW_IMPLICIT) }
    }

    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
    }

    /**
     * True when the text is a whole number, as the callers turn it into an Int right after.
     */
    fun isNumeric(text: String): Boolean = text.toIntOrNull() != null
}
