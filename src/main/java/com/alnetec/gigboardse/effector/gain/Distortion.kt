/*
 * Runs a distortion pedal slot with three knobs, for drive, level and tone. Each knob sends its
 * 0..1 position to its own native setter as it turns. An on/off image button forwards taps to
 * bypassSwitch. getJsonValue and setJsonValue carry the three knob positions and the switch state
 * through JSON, and toggleSwitchIndi shows green or off on the button.
 */
package com.alnetec.gigboardse.effector.gain

import android.content.Context
import android.widget.ImageButton
import android.widget.LinearLayout
import com.alnetec.gigboardse.R
import com.alnetec.gigboardse.controller.pedal.Pedal
import com.alnetec.gigboardse.controller.view.Knob
import org.json.JSONException
import org.json.JSONObject

class Distortion(context: Context, fullBoard: LinearLayout, pedalName: String, layoutOrder: Int, fromQuickSw: Boolean) : Pedal<Any>(context, fullBoard, pedalName, layoutOrder, fromQuickSw) {
    private val onoffSwitch = slotLayout.findViewById<ImageButton>(R.id.onoffSwitch)
    private val driveKnob = slotLayout.findViewById<Knob>(R.id.driveKnob)
    private val levelKnob = slotLayout.findViewById<Knob>(R.id.levelKnob)
    private val toneKnob = slotLayout.findViewById<Knob>(R.id.toneKnob)

    private external fun setDrive(drive: Float)
    private external fun setLevel(level: Float)
    private external fun setTone(tone: Float)

    external override fun enable(isToggled: Boolean)

    /**
     * setupListener runs before applyControlValues, so the knobs already have listeners and 0.5
     * defaults by then.
     */
    init {
        setupListener()
        applyControlValues()
    }

    override fun setupListener() {
        onoffSwitch.setOnClickListener { bypassSwitch.performClick() }
        // All three knobs share this style and start at the middle position, 0.5.
        driveKnob.setKnobStyle(Knob.KNOB_BOSS)
        driveKnob.setKnobListener(object: Knob.RotaryKnobListener {
            override fun onKnobChanged(value: Float) {
                setDrive(value)
            }
        })
        driveKnob.state = 0.5f

        levelKnob.setKnobStyle(Knob.KNOB_BOSS)
        levelKnob.setKnobListener(object: Knob.RotaryKnobListener {
            override fun onKnobChanged(value: Float) {
                setLevel(value)
            }
        })
        levelKnob.state = 0.5f

        toneKnob.setKnobStyle(Knob.KNOB_BOSS)
        toneKnob.setKnobListener(object: Knob.RotaryKnobListener {
            override fun onKnobChanged(value: Float) {
                setTone(value)
            }
        })
        toneKnob.state = 0.5f
    }

    override fun setJsonValue(jsonData: String) {
        try {
            val obj = JSONObject(jsonData)

            // The saved keys differ from the knob names: drive is "gain", level is "master" and
            // tone is "middle". Renaming a key would make earlier saved strings fall back to 0.5
            // for that knob.
            driveKnob.state = obj.optDouble("gain", 0.5).toFloat()
            levelKnob.state = obj.optDouble("master", 0.5).toFloat()
            toneKnob.state = obj.optDouble("middle", 0.5).toFloat()
            // A missing "enabled" key leaves the pedal switched on.
            bypassSwitch.isChecked = obj.optBoolean("enabled", true)

        } catch (e: JSONException) {
            // Parsing fails in the JSONObject constructor before any assignment, so bad text
            // leaves every control as it was.
            e.printStackTrace()
        }
    }

    override fun getJsonValue(): String {
        val obj = JSONObject()
        try {
            obj.put("enabled", bypassSwitch.isChecked)
            // Uses the same three keys setJsonValue reads, so a saved string puts each knob back
            // in its own position.
            obj.put("gain", driveKnob.double)
            obj.put("master", levelKnob.double)
            obj.put("middle", toneKnob.double)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return obj.toString()
    }

    override fun toggleSwitchIndi(toggle: Boolean) {
        if(toggle) {
            onoffSwitch.setImageResource(R.drawable.switch_foot_green)
        } else {
            onoffSwitch.setImageResource(R.drawable.switch_foot_off)
        }
    }
}
