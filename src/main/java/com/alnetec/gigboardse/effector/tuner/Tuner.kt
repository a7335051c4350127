/*
 * Implements a tuner pedal. A child view redraws about every 100 ms. On each redraw it reads a
 * frequency from native code and maps it through Pitch.freqTuner to a note name and cent offset.
 * It then draws a vertical indicator on a bar and shows the note text. The bypass switch's checked
 * state decides whether the view tunes or masks the bar, and it is the only value saved to and
 * restored from JSON, under "enabled". The on/off image button forwards clicks to that switch, and
 * toggleSwitchIndi swaps its picture to match.
 */
package com.alnetec.gigboardse.effector.tuner

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.alnetec.gigboardse.R
import com.alnetec.gigboardse.controller.pedal.Pedal
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.abs

class Tuner(context: Context, fullBoard: LinearLayout, pedalName:String,
            layoutOrder:Int, fromQuickSw:Boolean)
    : Pedal<Any>(context, fullBoard, pedalName, layoutOrder, fromQuickSw) {
    private val onoffSwitch = slotLayout.findViewById<ImageButton>(R.id.onoffSwitch)
    /**
     * Sets the interval in milliseconds between redraws of the frequency view.
     */
    private val delayMillis = 100L
    private val frequencyView: FrequencyView = FrequencyView(context)
    private val freqLayout = slotLayout.findViewById<LinearLayout>(R.id.freqLayout)
    val pitch = Pitch()
    /**
     * Runs after the property initializers above, so frequencyView and freqLayout already exist
     * when setupListener adds the view.
     */
    init {
        setupListener()
        applyControlValues()
    }
    override fun setupListener() {
        freqLayout.addView(frequencyView)
        onoffSwitch.setOnClickListener { bypassSwitch.performClick() }
    }
    override fun setJsonValue(setting: String) {
        try {
            val jObj = JSONObject(setting)
            // A missing key defaults to enabled, while malformed JSON is only logged and leaves
            // the switch unchanged.
            bypassSwitch.isChecked  = jObj.optBoolean("enabled", true)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun getJsonValue(): String {
        val jObj = JSONObject()
        try {
            jObj.put("enabled", bypassSwitch.isChecked)
        }catch (e: JSONException) {
            e.printStackTrace()
        }
        return jObj.toString()
    }

    override fun toggleSwitchIndi(value: Boolean) {
        if(value){
            onoffSwitch.setImageResource(R.drawable.switch_foot_yellow)
        }else{
            onoffSwitch.setImageResource(R.drawable.switch_foot_off)
        }
    }

    /**
     * Declared as a native method, so it is bound through JNI.
     */
    override external fun enable(value: Boolean)

    /**
     * Returns the detected frequency in hertz from native code; it is read on every draw while the
     * tuner is enabled.
     */
    external fun getFinalFreq(): Float

    inner class FrequencyView(context: Context) : View(context) {
        /**
         * Holds the indicator's x position from the previous frame, so movement can be limited per
         * frame.
         */
        private var lastPoint = 0f
        private val updateViewRunnable: UpdateViewRunnable
        private val mask = Paint()
        private val indicator = Paint()
        private var barWidth = 0
        private var barHeight = 0
        private var updateView = false
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            // Stores the sizes from the specs; these bound the indicator and the mask.
            barWidth = MeasureSpec.getSize(widthMeasureSpec)
            barHeight = MeasureSpec.getSize(heightMeasureSpec)
        }

        override fun onDraw(canvas: Canvas) {
            if (bypassSwitch.isChecked) {
                val finalFreq = getFinalFreq()
                val noteDist = pitch.freqTuner(finalFreq)
                val note = noteDist.first
                val dist = noteDist.second
                // Maps -50..+50 cents onto 0..barWidth, with zero cents at the centre; for
                // example, width 300 and +10 cents gives 180.
                val targetPoint = barWidth * (50 + dist)/100.0f
                // limit how far the indicator moves per frame
                val slowestSpeed = barWidth/30.0F
                // Steps at most one thirtieth of the width toward the target per frame, so a full
                // sweep takes at least 30 frames, about 3 s at 100 ms per frame.
                var pos = if (targetPoint - lastPoint > slowestSpeed) {
                    lastPoint + slowestSpeed
                }else if (targetPoint -lastPoint < -slowestSpeed) {
                    lastPoint - slowestSpeed
                }else{
                    targetPoint
                }
                // Keeps the line on the bar even when the target lies outside it.
                if (pos < 0) {
                    pos = 0f
                }else if (pos > barWidth){
                    pos = barWidth.toFloat()
                }
                lastPoint = pos
                canvas.drawLine(pos, 0f, pos, barHeight.toFloat(), indicator)

                slotLayout.findViewById<TextView>(R.id.noteView).text = note
                if (abs(dist) < 10) {
                    // fades from green when in tune to white at 10 cents off
                    val colorToggle = (255 - abs(dist)/10.0 * 255).toInt()
                    // colorToggle runs from 255 at 0 cents down to 0 at 10 cents, so 5 cents off
                    // gives about rgb(128, 255, 128).
                    val colorValue =  255 - colorToggle
                    slotLayout.findViewById<TextView>(R.id.noteView).setTextColor(Color.rgb(colorValue, 255, colorValue))
                }else{
                    slotLayout.findViewById<TextView>(R.id.noteView).setTextColor(Color.rgb(255, 255, 255))
                }
            }else{
                // When bypassed, masks the whole bar and clears the note text.
                canvas.drawRect(0f, 0f, barWidth.toFloat(), barHeight.toFloat(), mask)
                slotLayout.findViewById<TextView>(R.id.noteView).text = ""
            }
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            updateView = true
            // Starts the redraw loop: each run invalidates the view, which triggers onDraw, then
            // reposts itself while updateView is true.
            postDelayed(updateViewRunnable, delayMillis)
        }

        override fun onDetachedFromWindow() {
            // Clearing the flag ends the loop at its next run; the pending callback is not
            // removed.
            updateView = false
            super.onDetachedFromWindow()
        }

        private inner class UpdateViewRunnable : Runnable {
            override fun run() {
                invalidate()
                if (updateView) {
                    postDelayed(this, delayMillis)
                }
            }
        }

        init {
            updateViewRunnable = UpdateViewRunnable()
            mask.color = Color.parseColor("#2B2A2A") // TODO custamize color
            indicator.color = Color.BLACK//TODO customize color
            indicator.strokeWidth = 30f
        }
    }

}
