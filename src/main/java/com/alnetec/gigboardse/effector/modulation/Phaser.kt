/*
 * Builds a phaser pedal with only depth and rate knobs, each sending its turns to a native setter.
 * Its footswitch image clicks the inherited bypass switch, and toggleSwitchIndi shows it red when
 * on. The JSON form holds enabled, depth and rate; a string with extra keys such as mix still
 * loads, and the extra keys are ignored.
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

class Phaser(context: Context, fullBoard: LinearLayout, pedalName: String, layoutOrder: Int, fromQuickSw: Boolean) :
    Pedal<Any?>(context, fullBoard, pedalName, layoutOrder, fromQuickSw) {
    private val onoffSwitch: ImageButton = slotLayout.findViewById(R.id.onoffSwitch)
    private val depthKnob: Knob = slotLayout.findViewById(R.id.depthKnob)
    private val rateKnob: Knob = slotLayout.findViewById(R.id.rateKnob)

    override fun setupListener() {
        // bypassSwitch, not this button, holds the on state that the JSON methods read and write.
        onoffSwitch.setOnClickListener { bypassSwitch.performClick() }
        depthKnob.setKnobStyle(Knob.KNOB_MXR_I)
        depthKnob.setKnobListener(object : Knob.RotaryKnobListener {
            override fun onKnobChanged(value: Float) {
                setDepth(value)
            }
        })
        // Default 0.5, the same as the JSON fallback.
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
            // {"depth":0.3} gives depth 0.3, rate 0.5 and the pedal on, since absent keys fall
            // back to 0.5 and true.
            depthKnob.state = root.optDouble("depth", 0.5).toFloat()
            rateKnob.state = root.optDouble("rate", 0.5).toFloat()
            bypassSwitch.isChecked = root.optBoolean("enabled", true)
        } catch (e: JSONException) {
            // Reached only when the constructor rejects malformed text, before any knob changes.
            e.printStackTrace()
        }
    }

    override fun getJsonValue(): String {
            val root = JSONObject()
            try {
                // Only three keys are written, so the output never has a mix key.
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
     * Implemented in native code through JNI, like the two setters below.
     */
    external override fun enable(value: Boolean)

    external fun setDepth(value: Float)
    external fun setRate(value: Float)

    /**
     * Runs after the fields above, which Kotlin initializes first in order, so the knobs exist
     * when setupListener wires them.
     */
    init {
        setupListener()
        applyControlValues()
    }
}
