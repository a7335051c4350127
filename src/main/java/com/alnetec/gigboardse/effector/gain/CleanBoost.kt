/*
 * Runs a clean boost pedal slot with a single knob whose 0..1 position goes straight to native
 * setBoost. An on/off image button forwards taps to bypassSwitch and shows red while on. The knob
 * position and the checked state of bypassSwitch are saved to and restored from JSON under "boost"
 * and "enabled".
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

class CleanBoost(context: Context, fullBoard: LinearLayout, pedalName: String, layoutOrder: Int, fromQuickSw: Boolean) : Pedal<Any>(context, fullBoard, pedalName, layoutOrder, fromQuickSw) {
    private val boostKnob = slotLayout.findViewById<Knob>(R.id.boostKnob)
    private val onoffSwitch = slotLayout.findViewById<ImageButton>(R.id.onoffSwitch)

    private external fun setBoost(boost: Float)

    external override fun enable(isToggled: Boolean)

    init {
        // setupListener comes first, so the knob has its listener and middle position before
        // applyControlValues runs.
        setupListener()
        applyControlValues()
    }

    override fun setupListener() {
        onoffSwitch.setOnClickListener { bypassSwitch.performClick() }

        boostKnob.setKnobStyle(Knob.KNOB_RECT_B)
        boostKnob.setKnobListener(object: Knob.RotaryKnobListener {
            override fun onKnobChanged(value: Float) {
                setBoost(value)
            }
        })
        boostKnob.state = 0.5f
    }

    override fun setJsonValue(jsonData: String) {
        try {
            val obj = JSONObject(jsonData)

            // A missing key gives the middle position and the pedal switched on; unparseable text
            // throws in the constructor, so nothing changes.
            boostKnob.state = obj.optDouble("boost", 0.5).toFloat()
            bypassSwitch.isChecked = obj.optBoolean("enabled", true)

        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun getJsonValue(): String {
        val obj = JSONObject()
        try {
            obj.put("enabled", bypassSwitch.isChecked)
            obj.put("boost", boostKnob.double)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return obj.toString()
    }

    /**
     * Changes the image only; bypassSwitch is left as it is.
     */
    override fun toggleSwitchIndi(toggle: Boolean) {
        if(toggle) {
            onoffSwitch.setImageResource(R.drawable.switch_foot_red)
        } else {
            onoffSwitch.setImageResource(R.drawable.switch_foot_off)
        }
    }
}
