/*
 * Builds an overdrive pedal in a board slot with drive, level and tone knobs, and sends each knob
 * turn to a native setter. Its on/off button clicks the inherited bypass switch, so the on state
 * lives there, and a separate indicator lamp shows it. setJsonValue and getJsonValue use the same
 * four keys, so a saved string restores the same knob positions and switch state. The init block
 * wires the listeners first and then calls applyControlValues.
 */
package com.alnetec.gigboardse.effector.gain

import android.content.Context
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import com.alnetec.gigboardse.R
import com.alnetec.gigboardse.controller.pedal.Pedal
import com.alnetec.gigboardse.controller.view.Knob
import org.json.JSONException
import org.json.JSONObject

class Overdrive(context: Context, fullBoard: LinearLayout, pedalName: String, layoutOrder: Int, fromQuickSw: Boolean) :
    Pedal<Any?>(context, fullBoard, pedalName, layoutOrder, fromQuickSw) {

    /**
     * Lamp image that toggleSwitchIndi swaps; this file never changes the button's own image.
     */
    private val indicator: ImageView = slotLayout.findViewById(R.id.indicator)
    private val onoffSwitch: ImageButton= slotLayout.findViewById(R.id.onoffSwitch)
    private val driveKnob: Knob = slotLayout.findViewById(R.id.driveKnob)
    private val levelKnob: Knob = slotLayout.findViewById(R.id.levelKnob)
    private val toneKnob: Knob = slotLayout.findViewById(R.id.toneKnob)
    override fun setupListener() {
        // The button holds no state of its own and only clicks bypassSwitch, so the JSON methods
        // read and write bypassSwitch, never this button.
        onoffSwitch.setOnClickListener { bypassSwitch.performClick() }
        driveKnob.setKnobStyle(Knob.KNOB_COG_S)
        driveKnob.setKnobListener(object : Knob.RotaryKnobListener {
            override fun onKnobChanged(value: Float) {
                setDrive(value)
            }
        })
        // Each knob starts at mid-travel, 0.5, the same value setJsonValue falls back to when a
        // key is missing.
        driveKnob.state = 0.5f
        levelKnob.setKnobStyle(Knob.KNOB_COG_S)
        levelKnob.setKnobListener(object : Knob.RotaryKnobListener {
            override fun onKnobChanged(value: Float) {
                setLevel(value)
            }
        })
        levelKnob.state = 0.5f
        toneKnob.setKnobStyle(Knob.KNOB_COG_S)
        toneKnob.setKnobListener(object : Knob.RotaryKnobListener {
            override fun onKnobChanged(value: Float) {
                setTone(value)
            }
        })
        toneKnob.state = 0.5f
    }

    override fun setJsonValue(setting: String) {
        try {
            val root = JSONObject(setting)
            // Stored keys differ from the knob names: gain for drive, master for level, middle for
            // tone. A missing or non-numeric key gives 0.5 and a missing enabled gives true, so
            // {"gain":0.7} sets drive 0.7, level and tone 0.5, and leaves the pedal on.
            driveKnob.state = root.optDouble("gain", 0.5).toFloat()
            levelKnob.state = root.optDouble("master", 0.5).toFloat()
            toneKnob.state = root.optDouble("middle", 0.5).toFloat()
            bypassSwitch.isChecked = root.optBoolean("enabled", true)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun getJsonValue(): String {
            val root = JSONObject()
            try {
                root.put("enabled", bypassSwitch.isChecked)
                // Writes the same keys that setJsonValue reads, so the output round-trips.
                root.put("gain", driveKnob.double)
                root.put("master", levelKnob.double)
                root.put("middle", toneKnob.double)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return root.toString()
        }

    override fun toggleSwitchIndi(value: Boolean) {
        if (value)
            indicator.setImageResource(R.drawable.indicator_1_on)
        else
            indicator.setImageResource(R.drawable.indicator_1_off)
    }

    /**
     * Implemented in native code through JNI, like the three setters below.
     */
    external override fun enable(value: Boolean)

    external private fun setDrive(value: Float)
    external private fun setTone(value: Float)
    external private fun setLevel(value: Float)

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block must
     * stay after the fields; above them, setupListener would use knobs that have not been looked
     * up yet.
     */
    init {
        setupListener()
        applyControlValues()
    }
}
