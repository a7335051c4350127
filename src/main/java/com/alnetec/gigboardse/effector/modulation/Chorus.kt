/*
 * Builds a chorus pedal whose mix, depth and rate knobs each send their value to a native setter
 * as they turn. Clicking the footswitch image clicks the inherited bypass switch, and
 * toggleSwitchIndi repaints that same image red or off. setJsonValue and getJsonValue use the keys
 * mix, depth, rate and enabled, with 0.5 and true as fallbacks. Listeners are wired in init before
 * applyControlValues runs.
 */
package com.alnetec.gigboardse.effector.modulation

import android.content.Context
import android.widget.ImageButton
import android.widget.LinearLayout
import com.alnetec.gigboardse.R
import com.alnetec.gigboardse.controller.pedal.Pedal
import com.alnetec.gigboardse.controller.view.Knob
import org.json.JSONException
import org.json.JSONObject

class Chorus(context: Context, fullBoard: LinearLayout, pedalName: String, layoutOrder: Int, fromQuickSw: Boolean) :
    Pedal<Any?>(context, fullBoard, pedalName, layoutOrder, fromQuickSw) {
    private val onoffSwitch: ImageButton = slotLayout.findViewById(R.id.onoffSwitch)
    private val mixKnob: Knob = slotLayout.findViewById(R.id.mixKnob)
    private val depthKnob: Knob = slotLayout.findViewById(R.id.depthKnob)
    private val rateKnob: Knob = slotLayout.findViewById(R.id.rateKnob)

    override fun setupListener() {
        // Forwarding the click keeps bypassSwitch as the one holder of the on state that the JSON
        // methods save and restore.
        onoffSwitch.setOnClickListener { bypassSwitch.performClick() }
        mixKnob.setKnobStyle(Knob.KNOB_MXR_I)
        mixKnob.setKnobListener(object : Knob.RotaryKnobListener {
            override fun onKnobChanged(value: Float) {
                setMix(value)
            }
        })
        // Starts at 0.5, matching the fallback in setJsonValue.
        mixKnob.state = 0.5f
        depthKnob.setKnobStyle(Knob.KNOB_MXR_I)
        depthKnob.setKnobListener(object : Knob.RotaryKnobListener {
            override fun onKnobChanged(value: Float) {
                setDepth(value)
            }
        })
        depthKnob.state = 0.5f
        rateKnob.setKnobStyle(Knob.KNOB_MXR_I)
        rateKnob.setKnobListener(object : Knob.RotaryKnobListener {
            override fun onKnobChanged(value: Float) {
                setRate(value)
            }
        })
        rateKnob.state = 0.5f
    }

    override fun setJsonValue(setting: String) {
        try {
            val root = JSONObject(setting)
            // A missing or non-numeric key falls back to 0.5, so {"depth":0.2,"enabled":false}
            // gives mix 0.5, depth 0.2, rate 0.5 and the pedal off.
            mixKnob.state = root.optDouble("mix", 0.5).toFloat()
            depthKnob.state = root.optDouble("depth", 0.5).toFloat()
            rateKnob.state = root.optDouble("rate", 0.5).toFloat()
            bypassSwitch.isChecked = root.optBoolean("enabled", true)
        } catch (e: JSONException) {
            // Only the constructor throws, on malformed text, so nothing has changed yet when this
            // runs.
            e.printStackTrace()
        }
    }

    override fun getJsonValue(): String {
            val root = JSONObject()
            try {
                root.put("enabled", bypassSwitch.isChecked)
                // Same keys as setJsonValue, so saved output loads back to the same positions.
                root.put("mix", mixKnob.double)
                root.put("depth", depthKnob.double)
                root.put("rate", rateKnob.double)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return root.toString()
        }

    override fun toggleSwitchIndi(value: Boolean) {
        if (value)
            // The footswitch button is itself the indicator here, unlike Overdrive's separate
            // lamp.
            onoffSwitch.setImageResource(R.drawable.switch_foot_red)
        else
            onoffSwitch.setImageResource(R.drawable.switch_foot_off)
    }

    /**
     * Implemented in native code through JNI, as are the three setters below.
     */
    external override fun enable(value: Boolean)

    external private fun setMix(value: Float)
    external private fun setDepth(value: Float)
    external private fun setRate(value: Float)

    /**
     * Placed after the fields so the knobs are already looked up when setupListener uses them.
     */
    init {
        setupListener()
        applyControlValues()
    }
}
