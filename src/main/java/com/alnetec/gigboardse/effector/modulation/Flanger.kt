/*
 * Builds a flanger pedal in a board slot: turning any knob sends its value straight to a native
 * setter, and the footswitch image forwards clicks to the inherited bypass switch. The on state
 * therefore lives only in bypassSwitch, which toggleSwitchIndi mirrors in the button image and the
 * JSON methods save under enabled. Saving and loading share one key set, so getJsonValue output
 * passed back to setJsonValue restores every knob. init runs after all fields, wiring listeners
 * before applyControlValues.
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
 * Flanger pedal: same controls and keys as Chorus, but with KNOB_MXR_W knobs and a green
 * footswitch image when on.
 */
class Flanger(context: Context, fullBoard: LinearLayout, pedalName: String, layoutOrder: Int, fromQuickSw: Boolean) :
    Pedal<Any?>(context, fullBoard, pedalName, layoutOrder, fromQuickSw) {
    private val onoffSwitch: ImageButton = slotLayout.findViewById(R.id.onoffSwitch)
    private val mixKnob: Knob = slotLayout.findViewById(R.id.mixKnob)
    private val depthKnob: Knob = slotLayout.findViewById(R.id.depthKnob)
    private val rateKnob: Knob = slotLayout.findViewById(R.id.rateKnob)

    override fun setupListener() {
        // The click goes to bypassSwitch rather than toggling anything here, so the saved enabled
        // value always comes from that switch.
        onoffSwitch.setOnClickListener { bypassSwitch.performClick() }
        mixKnob.setKnobStyle(Knob.KNOB_MXR_W)
        mixKnob.setKnobListener(object : Knob.RotaryKnobListener {
            override fun onKnobChanged(value: Float) {
                setMix(value)
            }
        })
        // 0.5 is mid-travel and also the value setJsonValue uses for a missing key.
        mixKnob.state = 0.5f
        depthKnob.setKnobStyle(Knob.KNOB_MXR_W)
        depthKnob.setKnobListener(object : Knob.RotaryKnobListener {
            override fun onKnobChanged(value: Float) {
                setDepth(value)
            }
        })
        depthKnob.state = 0.5f
        rateKnob.setKnobStyle(Knob.KNOB_MXR_W)
        rateKnob.setKnobListener(object : Knob.RotaryKnobListener {
            override fun onKnobChanged(value: Float) {
                setRate(value)
            }
        })
        rateKnob.state = 0.5f
    }

    override fun setJsonValue(setting: String) {
        try {
            // Parsing happens before any knob is touched, so a JSONException here leaves the pedal
            // unchanged.
            val root = JSONObject(setting)
            // optDouble does not throw: a missing key or a value such as "abc" gives 0.5, so
            // {"rate":1} sets rate to 1.0 and mix and depth to 0.5.
            mixKnob.state = root.optDouble("mix", 0.5).toFloat()
            depthKnob.state = root.optDouble("depth", 0.5).toFloat()
            rateKnob.state = root.optDouble("rate", 0.5).toFloat()
            // A missing enabled key turns the pedal on.
            bypassSwitch.isChecked = root.optBoolean("enabled", true)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun getJsonValue(): String {
            val root = JSONObject()
            try {
                // Same keys as setJsonValue, so the two round-trip.
                root.put("enabled", bypassSwitch.isChecked)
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
            onoffSwitch.setImageResource(R.drawable.switch_foot_green)
        else
            onoffSwitch.setImageResource(R.drawable.switch_foot_off)
    }

    /**
     * Native implementation through JNI; the three setters below are native too.
     */
    external override fun enable(value: Boolean)

    external private fun setMix(value: Float)
    external private fun setDepth(value: Float)
    external private fun setRate(value: Float)

    /**
     * Must follow the field declarations, which Kotlin initializes first in this order, or
     * setupListener would use knobs not yet found.
     */
    init {
        setupListener()
        applyControlValues()
    }
}
