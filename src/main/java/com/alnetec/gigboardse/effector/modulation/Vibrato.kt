/*
 * Builds a vibrato pedal whose depth and rate knobs send every change to native setters, while the
 * footswitch image forwards clicks to the inherited bypass switch that holds the on state.
 * setJsonValue and getJsonValue use the keys depth, rate and enabled, falling back to 0.5 and
 * true, so saved output restores the same positions. The init block runs after the fields are
 * looked up, then calls applyControlValues.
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

/**
 * Vibrato pedal: depth and rate knobs in the KNOB_MXR_B style. The footswitch image shows the on
 * state.
 */
class Vibrato(context: Context, fullBoard: LinearLayout, pedalName: String, layoutOrder: Int, fromQuickSw: Boolean) :
    Pedal<Any?>(context, fullBoard, pedalName, layoutOrder, fromQuickSw) {
    private val onoffSwitch: ImageButton = slotLayout.findViewById(R.id.onoffSwitch)
    private val depthKnob: Knob = slotLayout.findViewById(R.id.depthKnob)
    private val rateKnob: Knob = slotLayout.findViewById(R.id.rateKnob)

    override fun setupListener() {
        // The button has no state of its own; enabled in the JSON always comes from bypassSwitch.
        onoffSwitch.setOnClickListener { bypassSwitch.performClick() }
        depthKnob.setKnobStyle(Knob.KNOB_MXR_B)
        depthKnob.setKnobListener(object : Knob.RotaryKnobListener {
            override fun onKnobChanged(value: Float) {
                setDepth(value)
            }
        })
        // Mid-travel start, equal to the fallback in setJsonValue.
        depthKnob.state = 0.5f
        rateKnob.setKnobStyle(Knob.KNOB_MXR_B)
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
            // Missing or non-numeric values give 0.5, so {"rate":0.9,"enabled":false} gives depth
            // 0.5, rate 0.9 and the pedal off.
            depthKnob.state = root.optDouble("depth", 0.5).toFloat()
            rateKnob.state = root.optDouble("rate", 0.5).toFloat()
            bypassSwitch.isChecked = root.optBoolean("enabled", true)
        } catch (e: JSONException) {
            // Only the JSONObject constructor throws, so malformed text leaves both knobs and the
            // switch unchanged.
            e.printStackTrace()
        }
    }

    override fun getJsonValue(): String {
            val root = JSONObject()
            try {
                // Same keys as setJsonValue, so the two round-trip.
                root.put("enabled", bypassSwitch.isChecked)
                root.put("depth", depthKnob.double)
                root.put("rate", rateKnob.double)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return root.toString()
        }

    override fun toggleSwitchIndi(value: Boolean) {
        if (value)
            onoffSwitch.setImageResource(R.drawable.switch_foot_red)
        else
            onoffSwitch.setImageResource(R.drawable.switch_foot_off)
    }

    /**
     * Implemented in native code through JNI, like the two private setters below.
     */
    external override fun enable(value: Boolean)

    external private fun setDepth(value: Float)
    external private fun setRate(value: Float)

    /**
     * Kept after the fields so that the knobs are already found when setupListener runs.
     */
    init {
        setupListener()
        applyControlValues()
    }
}
