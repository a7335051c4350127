/*
 * Collapses and expands two LinearLayouts, an outer one and an inner content one, by stepping
 * their layout height over ten 50 ms frames while an AlphaAnimation fades them over the same 500
 * ms. The constructor measures both layouts once and derives a per-frame height step. Each show or
 * hide method then posts a self-rescheduling Runnable on a new Handler, which sets the next height
 * until the counter reaches the total and then writes the exact end height. All four methods share
 * the count and handler fields, so starting one resets the counter that any running Runnable
 * reads. The clicked view stays unclickable until the final frame.
 */
package com.alnetec.gigboardse.controller.view

import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.LinearLayout

class Animate(private val fullLayout: LinearLayout, private val contentLayout: LinearLayout) {

    private val duration = 500 // ms
    private val frame = 20
    /**
     * (20 * 0.5).toInt() gives 10 frames, so timePerFrame below is 500 / 10 = 50 ms and the height
     * steps end at about the same time as the 500 ms fade.
     */
    private val totalCount = (frame * 0.5f).toInt()
    private lateinit var handler: Handler // 핸들러 객체
    /**
     * Frame index shared by every animation method; each method resets it to 0 before posting, and
     * the Runnable increments it after scheduling the next frame.
     */
    private var count: Int = 0
    private val timePerFrame: Int = duration / totalCount

    // 페달 전체
    private var fullMaxHeight: Int = 0
    private var fullHeight: Int = 0
    private val fullParams: LinearLayout.LayoutParams

    // 페달 상세
    private val contentMaxHeight: Int
    private val contentHeight: Int
    private val contentParams: LinearLayout.LayoutParams

    init {
        // Heights are sampled once here, and integer division truncates the step: a measured 305
        // px gives a 30 px step, which is why each final frame writes 0 or the full height
        // directly instead of relying on the last step.
        fullLayout.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        fullMaxHeight = fullLayout.measuredHeight
        fullHeight = fullMaxHeight / totalCount
        fullParams = fullLayout.layoutParams as LinearLayout.LayoutParams
        contentLayout.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        contentMaxHeight = contentLayout.measuredHeight
        contentHeight = contentMaxHeight / totalCount
        contentParams = contentLayout.layoutParams as LinearLayout.LayoutParams
    }

    // hide knob
    fun hideKnob(view: View) {

        view.isClickable = false

        count = 0
        // Handler() binds to the calling thread's Looper, so these methods must run on a thread
        // that has one, such as the main thread.
        handler = Handler()
        val runnable:Runnable = object:Runnable {
            override fun run() {
                if (count < totalCount) {
                    // Frames 0 to 9 give max, max - step, down to max - 9 * step; with max 300 and
                    // step 30 that is 300 down to 30, and the else branch then sets 0.
                    contentParams.height = contentMaxHeight - contentHeight * count
                    contentLayout.layoutParams = contentParams
                    handler.postDelayed(this, timePerFrame.toLong())
                    count++
                } else {
                    contentParams.height = 0
                    contentLayout.layoutParams = contentParams
                    view.isClickable = true
                    handler.removeMessages(0)
                }
            }
        }
        handler.post(runnable)

        val anim = AlphaAnimation(1.0F, 0.0F)
        anim.duration = duration.toLong()
        contentLayout.startAnimation(anim)

        // hide the content once the fade-out has finished
        Handler().postDelayed( {
            contentLayout.visibility = View.GONE
        }, duration.toLong() )
    }

    // show knob
    fun showKnob(view: View) {
        view.isClickable = false
        count = 0
        handler = Handler()
        val runnable: Runnable = object : Runnable {
            override fun run() {
                if (count < totalCount) {
                    // Grows from 0 in steps of contentHeight; the final branch writes
                    // contentMaxHeight because the truncated steps never reach it exactly.
                    contentParams.height = contentHeight * count
                    contentLayout.layoutParams = contentParams
                    handler.postDelayed(this, timePerFrame.toLong())
                    count++
                } else {
                    contentParams.height = contentMaxHeight
                    contentLayout.layoutParams = contentParams
                    view.isClickable = true
                    handler.removeMessages(0)
                }
            }
        }
        handler.post(runnable)
        // Shown in the same call; the first posted frame then sets its height to 0 before it
        // grows.
        contentLayout.visibility = View.VISIBLE
        val anim = AlphaAnimation(0.0f, 1.0f)
        anim.duration = duration.toLong()
        contentLayout.startAnimation(anim)
    }

    // hide pedal
    fun hidePedal(view: View) {
        view.isClickable = false
        // Re-reads the current measured height so the collapse starts from the layout's present
        // size rather than the one measured in the constructor.
        fullMaxHeight = fullLayout.measuredHeight
        fullHeight = fullMaxHeight / totalCount
        count = 0
        handler = Handler()
        val runnable: Runnable = object : Runnable {
            override fun run() {
                if (count < totalCount) {
                    fullParams.height = fullMaxHeight - fullHeight * count
                    fullLayout.layoutParams = fullParams
                    handler.postDelayed(this, timePerFrame.toLong())
                    count++
                } else {
                    fullParams.height = 0
                    fullLayout.layoutParams = fullParams
                    view.isClickable = true
                    handler.removeMessages(0) // removeMessage
                }
            }
        }
        handler.post(runnable)
        val anim = AlphaAnimation(1.0F, 0.0F)
        anim.duration = duration.toLong()
        fullLayout.startAnimation(anim)
        // The parent is captured now, before the delay, and the layout is detached from it when
        // the fade ends; the cast requires the parent to be a LinearLayout.
        val originParent = fullLayout.parent as LinearLayout
        Handler().postDelayed({
            originParent.removeView(fullLayout)
            fullLayout.visibility = View.GONE
        }, duration.toLong())
    }

    // show pedal
    fun showPedal(view: View) {
        view.isClickable = false

        count = 0
        handler = Handler()
        val runnable: Runnable = object : Runnable {
            override fun run() {
                if (count < totalCount) {
                    fullParams.height = fullHeight * count
                    fullLayout.layoutParams = fullParams
                    handler.postDelayed(this, timePerFrame.toLong())
                    count++
                } else {
                    fullParams.height = fullMaxHeight
                    fullLayout.layoutParams = fullParams
                    // After full height is reached, the fixed height is replaced by new
                    // MATCH_PARENT/WRAP_CONTENT params so the layout resizes with its content; any
                    // margins or weight held in fullParams are not carried over.
                    fullLayout.layoutParams =
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT)

                    view.isClickable = true
                    handler.removeMessages(0)
                }
            }
        }
        handler.post(runnable)
        fullLayout.visibility = View.VISIBLE
        val anim = AlphaAnimation(0.0F, 1.0F)
        anim.duration = duration.toLong()
        fullLayout.startAnimation(anim)
    }
}
