/*
 * Runs a pitch-shift pedal whose only setting is a whole-number shift, picked from a grid of
 * buttons nested one level inside shiftLayout. setupListener wires each button so that a click
 * stores the amount in shift, sends it to the native setPitchShift and recolours the grid.
 * setJsonValue restores a preset by clicking the button whose tag matches the saved shift, so
 * loading a preset and choosing by hand take the same path. getJsonValue saves only the enabled
 * flag and shift.
 */
package com.alnetec.gigboardse.effector.shifter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import com.alnetec.gigboardse.R
import com.alnetec.gigboardse.controller.pedal.Pedal
import com.alnetec.gigboardse.controller.util.Utility
import org.json.JSONException
import org.json.JSONObject

class PitchShifter(context: Context, fullBoard: LinearLayout,
                   pedalName: String, layoutOrder: Int, fromQuickSw: Boolean) : Pedal<Any>(context, fullBoard,
    pedalName, layoutOrder, fromQuickSw) {

    private val onoffSwitch: ImageButton  = slotLayout.findViewById(R.id.onoffSwitch)
    private val shiftLayout: LinearLayout = slotLayout.findViewById(R.id.shiftLayout)

    private var shift = 0

    /**
     * The views above come from property initializers, which Kotlin runs before this block because
     * they are declared first, so setupListener can already use them.
     */
    init {
        setupListener()
        applyControlValues()
    }

    override fun setupListener() {
        // The foot-switch image only forwards clicks to the base class's bypassSwitch;
        // toggleSwitchIndi sets its picture.
        onoffSwitch.setOnClickListener { bypassSwitch.performClick() }

        // Each button's tag holds its shift amount and doubles as its label
        val count = shiftLayout.childCount
        for (i in 0 until count) {
            val buttonsLayout = shiftLayout.getChildAt(i)
            if (buttonsLayout is LinearLayout) {
                val count2 = buttonsLayout.childCount
                for (j in 0 until count2) {
                    val button = buttonsLayout.getChildAt(j)
                    if (button is Button) {
                        val tag = button.tag.toString()
                        button.text = tag
                        button.setOnClickListener { v ->
                            if (Utility.isNumeric(tag)) {
                                shift = tag.toInt()
                                setPitchShift(shift)
                                highlightShift(v)
                            }
                        }
                    }
                }
            }
        }
    }

    // Highlights the selected shift button and resets the others
    private fun highlightShift(shiftView: View) {
        // Only Buttons exactly two levels below shiftLayout are reset to white, the same layout
        // that setupListener walks.
        for (i in 0 until shiftLayout.childCount) {
            val buttonsLayout = shiftLayout.getChildAt(i)
            if(buttonsLayout is LinearLayout) {
                for (j in 0 until buttonsLayout.childCount) {
                    val button = buttonsLayout.getChildAt(j)
                    if (button is Button)
                        button.setTextColor(Color.WHITE)
                }
            }
        }
        (shiftView as Button).setTextColor(Color.GREEN)
    }

    override fun setJsonValue(setting: String) {
        try {
            val jsonObject = JSONObject(setting)
            bypassSwitch.isChecked = jsonObject.optBoolean("enabled", true)
            shift = jsonObject.optInt("shift", 0)
            // The lookup matches on tag equality, so the saved shift must equal some button's tag;
            // a missing key gives 0 and looks for the button tagged "0".
            shiftLayout.findViewWithTag<Button>(shift.toString()).performClick()
        }
        catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun getJsonValue(): String {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("enabled", bypassSwitch.isChecked)
            jsonObject.put("shift", shift)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObject.toString()
    }

    override fun toggleSwitchIndi(value: Boolean) {
        if (value)
            onoffSwitch.setImageResource(R.drawable.switch_foot_yellow)
        else
            onoffSwitch.setImageResource(R.drawable.switch_foot_off)
    }

    external override fun enable(value: Boolean)
    private external fun setPitchShift(value: Int)
}
