/*
 * A ScrollView whose scrolling can be switched off: while isEnableScrolling is false it neither
 * intercepts nor consumes touches, so events go to its children or back to its parent.
 */
package com.alnetec.gigboardse.controller.util

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

class CuScrollView  : ScrollView{

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context) : super(context)

    /**
     * Defaults to true, which gives plain ScrollView behaviour; callers may flip it at any time.
     */
    var isEnableScrolling = true

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (isEnableScrolling) {
            super.onInterceptTouchEvent(ev)
        } else {
            false
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (isEnableScrolling) {
            super.onTouchEvent(ev)
        } else {
            false
        }
    }
}
