/*
 * Builds the noise gate pedal's slot. It has an input knob and a threshold knob, both forwarded to
 * native setters, and the threshold value is also kept in knobValue for drawing. The input,
 * threshold and enabled state are saved and restored as JSON. DecibelView redraws every
 * delayMillis while attached. Each redraw takes input and output levels from checkDecibels when
 * the pedal is enabled, then draws both level bars with an overlaid threshold line.
 */
package com.alnetec.gigboardse.effector.dynamic

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import com.alnetec.gigboardse.R
import com.alnetec.gigboardse.controller.pedal.Pedal
import com.alnetec.gigboardse.controller.view.Knob
import org.json.JSONException
import org.json.JSONObject

class NoiseGate(
    context: Context,
    fullBoard: LinearLayout,
    pedalName: String,
    layoutOrder: Int,
    fromQuickSw: Boolean
) : Pedal<Any>(context, fullBoard, pedalName, layoutOrder, fromQuickSw) {

    private external fun setThresold(value: Float)
    private external fun setInputVol(value: Float)
    /**
     * onDraw reads index 0 as the input level and index 1 as the output level, both in dB, with
     * -80 as the bottom of the scale.
     */
    private external fun checkDecibels(): FloatArray
    external override fun enable(value: Boolean)


    // View refresh interval
    private val delayMillis: Long = 100


    // Views
    private val switchIndi: ImageButton = slotLayout.findViewById(R.id.switchIndi) // 스위치 표시등
    private val onoffSwitch: ImageButton = slotLayout.findViewById(R.id.onoffSwitch) // ON/OFF 버튼
    private val inputKnob: Knob = slotLayout.findViewById(R.id.inputKnob)
    private val thresoldKnob: Knob = slotLayout.findViewById(R.id.thresoldKnob) // 임계값 노브
    private val decibelView = DecibelView(context)
    private val decibelLayout: LinearLayout = slotLayout.findViewById(R.id.decibelLayout) // 데시벨 뷰 레이아웃
    // 변수
    private var knobValue = 0f


    init {
        setupListener()
        applyControlValues()
    }


    override fun setupListener() {

        // 데시벨 뷰 추가 (막대 바)
        decibelLayout.addView(decibelView)

        // The enabled state lives in bypassSwitch. This button forwards clicks to it, and
        // toggleSwitchIndi changes the separate indicator image.
        onoffSwitch.setOnClickListener { bypassSwitch.performClick() }

        inputKnob.setKnobStyle(Knob.KNOB_COG)
        inputKnob.setKnobListener(object : Knob.RotaryKnobListener {
            override fun onKnobChanged(value: Float) {
                setInputVol(value)
            }
        })
        inputKnob.state = 0.5f


        thresoldKnob.setKnobStyle(Knob.KNOB_COG)
        thresoldKnob.setKnobListener(object : Knob.RotaryKnobListener {
            override fun onKnobChanged(value: Float) {
                setThresold(value) // 조종 값 값 전송
                knobValue = value // 노브밸류 값 운용
            }
        })
        thresoldKnob.state = 0.5f
    }

    /**
     * A missing key defaults to 0.5 for each knob and to enabled. Malformed JSON throws in the
     * constructor and leaves every control as it was.
     */
    override fun setJsonValue(setting: String) {
        try {
            JSONObject(setting).run {
                inputKnob.state = optDouble("input", 0.5).toFloat()
                thresoldKnob.state = optDouble("thresold", 0.5).toFloat()
                bypassSwitch.isChecked = optBoolean("enabled", true)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The keys here must match those read in setJsonValue, including "thresold".
     */
    override fun getJsonValue(): String {
        val json = JSONObject()
        try {
            json.put("enabled", bypassSwitch.isChecked)
            json.put("input", inputKnob.double)
            json.put("thresold", thresoldKnob.double)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json.toString()
    }

    override fun toggleSwitchIndi(value: Boolean) {
        if (value) switchIndi.setImageResource(R.drawable.channel_yellow)
        else switchIndi.setImageResource(R.drawable.channel_grey)
    }

    // 디시벨 막대 그래프 뷰 클래스
    inner class DecibelView(context: Context) : View(context) {
        private val updateViewRunnable = UpdateViewRunnable()
        private var barHeight = 0
        private var barWidth = 0
        /**
         * The -80 dB starting values match the scale's floor, so the bars start fully masked.
         */
        private var decibels = floatArrayOf(-80.0f, -80.0f)
        private var decibelIn = -80.0f
        private var decibelOut = -80.0f
        private var updateView = false
        private var mask: Paint = Paint()
        private var indicator: Paint
        var text: Paint

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            barWidth = MeasureSpec.getSize(widthMeasureSpec)
            barHeight = MeasureSpec.getSize(heightMeasureSpec)
        }

        override fun onDraw(canvas: Canvas) {
            // A larger knobValue puts the line higher. For example, with a height of 400 and a
            // knobValue of 0.25, the line is at y = 300.
            val noiseGatePosition = height * (1 - knobValue)
            if (bypassSwitch.isChecked)  // Data 수신 (ON 이면)
            {
                // Native levels are polled only when the pedal is enabled. Otherwise both levels
                // are forced to the -80 floor.
                decibels = checkDecibels()
                decibelIn = decibels[0]
                decibelOut = decibels[1]

            } else {
                decibelIn = -80.0f
                decibelOut = -80.0f
            }

            // 인벨
            val h = -(height / 80.0f) * decibelIn // 80db size 기준
            canvas.drawRect(0f, 0f, (width / 2).toFloat(), h, mask)
            // 아웃벨 (아래 조건문 막대가 두개 생기는 것 처럼 보임)
            if (decibelOut == -80.0f) {
                canvas.drawRect(
                    (width / 2).toFloat(),
                    (height - h) * 0.8f,
                    width.toFloat(),
                    -(height / 80.0f) * decibelOut,
                    mask
                )
            } else {
                // In this branch the right-half mask starts at the top and ends at the height
                // scaled from the output dB, in the same way as the input bar.
                canvas.drawRect(
                    (width / 2).toFloat(),
                    0f,
                    width.toFloat(),
                    -(height / 80.0f) * decibelOut,
                    mask
                )
            }
            // 인디케이터
            canvas.drawRect(0f, noiseGatePosition, width.toFloat(), noiseGatePosition + 8, indicator)
        }

        public override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            updateView = true
            postDelayed(updateViewRunnable, delayMillis)
        }

        public override fun onDetachedFromWindow() {
            updateView = false
            super.onDetachedFromWindow()
        }

        // Redraws periodically while the view is attached
        private inner class UpdateViewRunnable : Runnable {
            override fun run() {
                invalidate()
                if (updateView) {
                    postDelayed(this, delayMillis)
                }
            }
        }

        /**
         * This block runs after the property initializers above it. It gives indicator and text
         * their values, since neither has an initializer, and sets the mask to black at alpha 200.
         */
        init {
            mask.setColor(Color.BLACK)
            mask.setAlpha(200)
            text = Paint()
            text.setTextSize(40f)
            text.setColor(Color.WHITE)
            indicator = Paint()
            indicator.setColor(Color.WHITE)
        }
    }
}
