/*
 * Builds the compressor pedal's slot. It wires six knobs and a ratio radio group to native
 * setters, saves and restores those settings as JSON, and shows a gain-reduction bar. Construction
 * runs setupListener, then applyControlValues. Every knob listener forwards its value straight to
 * its native setter. The ratio group keeps its choice in the ratio field, which getJsonValue
 * saves. ReductionView sits inside decibelLayout and calls invalidate every delayMillis while it
 * is attached to a window, so each redraw reads a fresh value from getGainReductionDb.
 */
package com.alnetec.gigboardse.effector.dynamic

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import com.alnetec.gigboardse.R
import com.alnetec.gigboardse.controller.pedal.Pedal
import com.alnetec.gigboardse.controller.view.Knob
import org.json.JSONException
import org.json.JSONObject

class Compressor(
    context: Context,
    fullBoard: LinearLayout,
    pedalName: String,
    layoutOrder: Int,
    fromQuickSw: Boolean
) : Pedal<Any>(context, fullBoard, pedalName, layoutOrder, fromQuickSw) {

    /**
     * These setters and readers are implemented in native code through JNI; the knob and ratio
     * values are passed to them unchanged.
     */
    private external fun setThresold(value: Float)
    private external fun setRatio(value: Float)
    private external fun setAttack(value: Float)
    private external fun setRelease(value: Float)
    private external fun setBlend(value: Float)
    private external fun setInput(value: Float)
    private external fun setOutput(value: Float)
    private external fun getGainReductionDb(): Float
    external override fun enable(value: Boolean)


    // View refresh interval
    private val delayMillis: Long = 100


    // Views
    private val onoffSwitch: ImageButton = slotLayout.findViewById(R.id.onoffSwitch) // ON/OFF 버튼
    private val inputKnob: Knob = slotLayout.findViewById(R.id.inputKnob)
    private val blendKnob: Knob = slotLayout.findViewById(R.id.blendKnob)
    private val attackKnob: Knob = slotLayout.findViewById(R.id.attackKnob)
    private val releaseKnob: Knob = slotLayout.findViewById(R.id.releaseKnob)
    private val thresoldKnob: Knob = slotLayout.findViewById(R.id.thresoldKnob) // 임계값 노브
    private val outputKnob: Knob = slotLayout.findViewById(R.id.outputKnob)

    private val ratioGroup: RadioGroup = slotLayout.findViewById(R.id.ratioGroup)
    private val reductionView = ReductionView(context)
    private val decibelLayout: LinearLayout = slotLayout.findViewById(R.id.decibelLayout) // 데시벨 뷰 레이아웃
    // 변수
    private var ratio = 0.0f

    /**
     * Listeners and default knob states are set up before applyControlValues runs.
     */
    init {
        setupListener()
        applyControlValues()
    }

    override fun setupListener() {

        // Adding the view here is what later triggers its onAttachedToWindow, which starts the
        // redraw loop.
        decibelLayout.addView(reductionView)

        // The enabled state lives in bypassSwitch. This image button only forwards clicks to it,
        // and toggleSwitchIndi updates the image.
        onoffSwitch.setOnClickListener { bypassSwitch.performClick() }

        inputKnob.setKnobStyle(Knob.KNOB_RECT_W)
        inputKnob.setKnobListener(object : Knob.RotaryKnobListener {
            override fun onKnobChanged(value: Float) {
                setInput(value)
            }
        })
        inputKnob.state = 0.5f

        outputKnob.setKnobStyle(Knob.KNOB_RECT_W)
        outputKnob.setKnobListener(object : Knob.RotaryKnobListener {
            override fun onKnobChanged(value: Float) {
                setOutput(value)
            }
        })
        outputKnob.state = 0.5f

        blendKnob.setKnobStyle(Knob.KNOB_RECT_W)
        blendKnob.setKnobListener(object : Knob.RotaryKnobListener {
            override fun onKnobChanged(value: Float) {
                setBlend(value)
            }
        })
        blendKnob.state = 0.5f

        attackKnob.setKnobStyle(Knob.KNOB_RECT_W)
        attackKnob.setKnobListener(object : Knob.RotaryKnobListener {
            override fun onKnobChanged(value: Float) {
                setAttack(value)
            }
        })
        attackKnob.state = 0.5f

        releaseKnob.setKnobStyle(Knob.KNOB_RECT_W)
        releaseKnob.setKnobListener(object : Knob.RotaryKnobListener {
            override fun onKnobChanged(value: Float) {
                setRelease(value)
            }
        })
        releaseKnob.state = 0.5f

        // 임계값 노브
        thresoldKnob.setKnobStyle(Knob.KNOB_RECT_W)
        thresoldKnob.setKnobListener(object : Knob.RotaryKnobListener {
            override fun onKnobChanged(value: Float) {
                setThresold(value)
            }
        })
        thresoldKnob.state = 0.5f


        // Each radio id maps to a fixed ratio. An id not listed leaves ratio unchanged, but
        // setRatio is still called again with the old value.
        ratioGroup.setOnCheckedChangeListener { radioGroup: RadioGroup, i: Int ->
            when (i) {
                R.id.ratio_1_5 -> ratio = 1.5f
                R.id.ratio_2 -> ratio = 2.0f
                R.id.ratio_3 -> ratio = 3.0f
                R.id.ratio_5 -> ratio = 5.0f
                R.id.ratio_10 -> ratio = 10.0f

            }
            setRatio(ratio)
        }

        // RadioGroup.check fires the listener above, so this sets ratio to 10.0 and calls
        // setRatio(10.0).
        ratioGroup.check(R.id.ratio_10) // 기본값 설정
    }

    /**
     * A missing key falls back to a default that can differ from setupListener's: blend 1.0,
     * attack 0.2 and release 0.3, against 0.5 for each. Malformed JSON throws in the JSONObject
     * constructor, so no control is changed.
     */
    override fun setJsonValue(setting: String) {
        try {
            JSONObject(setting).run {
                inputKnob.state = optDouble("input", 0.5).toFloat()
                outputKnob.state = optDouble("output", 0.5).toFloat()
                blendKnob.state = optDouble("blend", 1.0).toFloat()
                attackKnob.state = optDouble("attack", 0.2).toFloat()
                releaseKnob.state = optDouble("release", 0.3).toFloat()
                thresoldKnob.state = optDouble("thresold", 0.5).toFloat()
                // The ratio is scaled by 10 to get an integer key for matching a radio button. For
                // example, 1.5 becomes 15 and selects ratio_1_5. The default 3.0 becomes 30 and
                // selects ratio_3 through the else branch, as does any unlisted value. Checking
                // the button fires the group listener, which updates ratio and the native side.
                val ratioInt = (optDouble("ratio", 3.0).toFloat() * 10.0f).toInt()
                slotLayout.findViewById<RadioButton>(when(ratioInt)
                {
                    100->R.id.ratio_10
                    50->R.id.ratio_5
                    20->R.id.ratio_2
                    15->R.id.ratio_1_5
                    else->R.id.ratio_3
                }).isChecked = true
                // When the key is absent, the pedal is restored as enabled.
                bypassSwitch.isChecked = optBoolean("enabled", true)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The keys here must match those read in setJsonValue, including the spelling "thresold". The
     * ratio comes from the field, not from the radio group.
     */
    override fun getJsonValue(): String {
        val json = JSONObject()
        try {
            json.put("enabled", bypassSwitch.isChecked)
            json.put("thresold", thresoldKnob.double)
            json.put("ratio", ratio)
            json.put("attack", attackKnob.double)
            json.put("release", releaseKnob.double)
            json.put("blend", blendKnob.double)
            json.put("input", inputKnob.double)
            json.put("output", outputKnob.double)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json.toString()
    }

    override fun toggleSwitchIndi(value: Boolean) {
        if (value) onoffSwitch.setImageResource(R.drawable.switch_foot_red)
        else onoffSwitch.setImageResource(R.drawable.switch_foot_off)
    }

    // 게인 리덕션 막대 그래프 뷰 클래스
    inner class ReductionView(context: Context) : View(context) {
        /**
         * The mask is white at alpha 200 of 255, so the bar stays partly see-through.
         */
        private var mask: Paint = Paint()
        private val updateViewRunnable = UpdateViewRunnable()
        /**
         * While this flag is true, UpdateViewRunnable keeps rescheduling itself.
         * onDetachedFromWindow clears it to end the loop.
         */
        private var updateView = false
        private var reductionRate: Float = 0.0f
        private var maskWidth = 0f
        private var barHeight = 0
        private var barWidth = 0

        init {
            mask.color = Color.WHITE
            mask.alpha = 200
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            barWidth = MeasureSpec.getSize(widthMeasureSpec)
            barHeight = MeasureSpec.getSize(heightMeasureSpec)
        }

        override fun onDraw(canvas: Canvas) {

            // The native gain reduction is read only while the pedal is enabled. When bypassed,
            // the bar is drawn empty.
            if(bypassSwitch.isChecked)
            {
                reductionRate = getGainReductionDb()
                // Negative readings are clamped to 0 so the mask width is never negative.
                if (reductionRate < 0.0f)
                    reductionRate = 0.0f
            }
            else
            {
                reductionRate = 0.0f
            }

            // The reading scales the view width directly. For example, a view 400 px wide with a
            // reading of 0.25 draws a 100 px full-height bar from the left edge.
            maskWidth = width * reductionRate
            canvas.drawRect(0f, 0f, maskWidth, height.toFloat(), mask) // 막대 크기 막대 채움 표시
        }

        public override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            updateView = true
            // The first redraw is delayed by delayMillis, and the runnable schedules each later
            // one itself.
            postDelayed(updateViewRunnable, delayMillis)
        }

        public override fun onDetachedFromWindow() {
            // Clearing the flag ends the loop: the next run of the runnable still calls invalidate
            // but does not post itself again.
            updateView = false
            super.onDetachedFromWindow()
        }

        // Redraws periodically while the view is attached
        private inner class UpdateViewRunnable : Runnable {
            /**
             * Each call to invalidate causes onDraw, which pulls a new reading. The runnable
             * reposts only while updateView is true.
             */
            override fun run() {
                invalidate()
                if (updateView) {
                    postDelayed(this, delayMillis)
                }
            }
        }
    }
}
