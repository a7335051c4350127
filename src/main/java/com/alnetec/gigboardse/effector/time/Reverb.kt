/*
 * Runs a reverb pedal with two round knobs, mix and width, and each knob passes its value straight
 * to a native setter. A Switch is the visible on/off control: a click forwards to the base class's
 * bypassSwitch, and toggleSwitchIndi sets the Switch's checked state from a value. Presets hold
 * the enabled flag and both knob positions.
 */
package com.alnetec.gigboardse.effector.time

import android.content.Context
import android.widget.LinearLayout
import android.widget.Switch
import com.alnetec.gigboardse.R
import com.alnetec.gigboardse.controller.pedal.Pedal
import com.alnetec.gigboardse.controller.view.Knob
import org.json.JSONException
import org.json.JSONObject

class Reverb constructor(context: Context, fullBoard: LinearLayout,
                         pedalName: String, layoutOrder: Int,
                         fromQuickSw: Boolean) : Pedal<Any>(context, fullBoard, pedalName,
    layoutOrder, fromQuickSw) {

    private val onoffSwitch: Switch = slotLayout.findViewById(R.id.onoffSwitch)
    private val mixKnob: Knob   = slotLayout.findViewById(R.id.mixKnob)
    private val widthKnob: Knob = slotLayout.findViewById(R.id.widthKnob)

    init {
        setupListener()
        applyControlValues()
    }

    override fun setupListener() {
        onoffSwitch.setOnClickListener { bypassSwitch.performClick() }

        mixKnob.setKnobStyle(Knob.KNOB_ROUND)
        mixKnob.setKnobListener(object : Knob.RotaryKnobListener{
            override fun onKnobChanged(value: Float) {
                setMix(value)
            }
        })
        // The start positions 0.3 here and 1 below are repeated as the fallbacks in setJsonValue,
        // so a preset that lacks these keys restores the same defaults.
        mixKnob.state = 0.3f

        widthKnob.setKnobStyle(Knob.KNOB_ROUND)
        widthKnob.setKnobListener(object : Knob.RotaryKnobListener{
            override fun onKnobChanged(value: Float) {
                setWidth(value)
            }
        })
        widthKnob.state = 1f
    }

    override fun setJsonValue(setting: String) {
        try {
            val jsonObject = JSONObject(setting)
            mixKnob.state = jsonObject.optDouble("mix", 0.3).toFloat()
            // A malformed setting string throws JSONException in the JSONObject constructor, so no
            // control changes; a missing key only falls back to its default.
            widthKnob.state = jsonObject.optDouble("width", 1.0).toFloat()
            bypassSwitch.isChecked = jsonObject.optBoolean("enabled", true)
        }
        catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun getJsonValue(): String {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("enabled", bypassSwitch.isChecked)
            jsonObject.put("mix", mixKnob.double)
            jsonObject.put("width", widthKnob.double)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObject.toString()
    }

    override fun toggleSwitchIndi(value: Boolean) {
        onoffSwitch.isChecked = value
    }

    private external fun setMix(value: Float)
    private external fun setWidth(value: Float)
    external override fun enable(value: Boolean)
}
