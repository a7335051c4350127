/*
 * Runs an auto-wah pedal slot: a self-reposting Handler loop steps a filter value from 0.0 to 1.0
 * and back, sending it to native code while the pedal is on. The tick interval comes from a BPM
 * set on a knob or through updateBPM. The peak knob goes straight to native code, and the on/off
 * button forwards taps to bypassSwitch. The knob positions and the checked state of bypassSwitch
 * round-trip through JSON.
 */
package com.alnetec.gigboardse.effector.filter

import android.content.Context
import android.os.Handler
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.alnetec.gigboardse.R
import com.alnetec.gigboardse.controller.pedal.Pedal
import com.alnetec.gigboardse.controller.util.TapTempo
import com.alnetec.gigboardse.controller.view.Knob
import org.json.JSONException
import org.json.JSONObject

class AutoWah(context: Context, fullBoard: LinearLayout, pedalName: String, layoutOrder: Int, fromQuickSw: Boolean) : Pedal<Any>(context, fullBoard, pedalName, layoutOrder, fromQuickSw) {
    private val onoffSwitch = slotLayout.findViewById<ImageButton>(R.id.onoffSwitch)
    private val bpmKnob = slotLayout.findViewById<Knob>(R.id.bpmKnob)
    private val peakKnob = slotLayout.findViewById<Knob>(R.id.peakKnob)

    /**
     * Steps in half a sweep; it also divides the tick interval, so a full up-and-down sweep lasts
     * about one beat whatever this value is.
     */
    private val division = 10
    private var rate = 0f
    /**
     * Plus one while count climbs, minus one while it falls.
     */
    private var direction = 1
    private var cycleTime: Long = 0
    private var count = 0
    private var bpm = 0
    private val maxBPM = 250

    private val bpmView = slotLayout.findViewById<TextView>(R.id.bpmView)
    private val tapTempo = TapTempo(this)
    private val tapBtn = slotLayout.findViewById<Button>(R.id.tapBtn)

    private external fun setFrequency(state: Float)

    private external fun setPeak(peak: Float)

    external override fun enable(isToggled: Boolean)

    init {
        setupListener()
        applyControlValues()
    }

    override fun setupListener() {
        onoffSwitch.setOnClickListener { bypassSwitch.performClick() }
        tapBtn.setOnClickListener { tapTempo.calTempo() }

        bpmKnob.setKnobStyle(Knob.KNOB_COG_S)
        bpmKnob.setKnobListener(object: Knob.RotaryKnobListener {
            override fun onKnobChanged(value: Float) {
                // Linear map from knob position to BPM: 0 gives 40, 1 gives 250, and 0.5 gives
                // 145.
                bpm = Math.round(40 + (maxBPM-40) * value)

                bpmView.text = bpm.toString()
            }
        })
        bpmKnob.state = 0.5f

        peakKnob.setKnobStyle(Knob.KNOB_COG_S)
        peakKnob.setKnobListener(object: Knob.RotaryKnobListener {
            override fun onKnobChanged(value: Float) {
                setPeak(value)
            }
        })
        peakKnob.state = 0.5f

        startAutoWah()
    }

    override fun updateBPM(bpm: Int) {
        this.bpm = bpm

        // Inverse of the knob mapping: bpm 145 gives 105 / 210 = 0.5, and BPMs in 40..250 land in
        // 0..1.
        val knobVal = (bpm - 40).toFloat() / (maxBPM - 40)

        bpmKnob.state = knobVal
        bpmKnob.invalidate()
    }

    // Sweeps the filter frequency up and down in steps, timed to the current BPM.
    private fun startAutoWah() {
        count = 0

        // Handler() binds to the constructing thread's looper. The runnable reposts itself on
        // every tick until the slot is taken off the board.
        val cycleHandler = Handler()
        cycleHandler.post(object : Runnable {
            override fun run() {
                // count stays in 0..10, so rate takes 0.0, 0.1, up to 1.0.
                rate = count.toFloat() / division

                // The loop keeps counting while the pedal is off, so the sweep position moves on
                // either way.
                if (bypassSwitch.isChecked) {
                    setFrequency(rate)
                }

                // The count rises one step per tick until it reaches division, then falls until it
                // reaches 0.
                if(direction > 0) {
                    count += 1
                    if(count >= division) {
                        direction = -1
                    }
                } else {
                    count -= 1
                    if(count <= 0) {
                        direction = 1
                    }
                }

                // Integer division at each step: at 145 BPM, 60000 / 145 = 413, then 41, then 20
                // ms per tick, so 20 ticks take 400 ms. bpm is read on every tick, so a change
                // applies from the next repost.
                cycleTime = (60000 / bpm / division / 2).toLong()
                if (slotLayout.parent != null) cycleHandler.postDelayed(this, cycleTime)
            }
        })
    }

    override fun setJsonValue(jsonData: String) {
        try {
            val obj = JSONObject(jsonData)

            // "bpm" holds the knob position in 0..1, not the BPM number, and a missing key gives
            // the middle position.
            bpmKnob.state = obj.optDouble("bpm", 0.5).toFloat()
            peakKnob.state = obj.optDouble("peak", 0.5).toFloat()
            bypassSwitch.isChecked = obj.optBoolean("enabled", true)

        } catch (e: JSONException) {
            // The JSONObject constructor throws before any assignment, so unparseable text leaves
            // every control unchanged.
            e.printStackTrace()
        }
    }

    override fun getJsonValue(): String {
        val obj = JSONObject()
        try {
            obj.put("enabled", bypassSwitch.isChecked)
            obj.put("bpm", bpmKnob.double)
            obj.put("peak", peakKnob.double)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return obj.toString()
    }

    /**
     * Only swaps the image; bypassSwitch is untouched.
     */
    override fun toggleSwitchIndi(toggle: Boolean) {
        if(toggle) {
            onoffSwitch.setImageResource(R.drawable.switch_foot_green)
        } else {
            onoffSwitch.setImageResource(R.drawable.switch_foot_off)
        }
    }
}
