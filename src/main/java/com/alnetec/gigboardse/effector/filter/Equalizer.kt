/*
 * Drives a graphic equalizer slot with one vertical seek bar per child of eqBands. Each bar is
 * tagged with its index, and the same index names the native band, the "eq_" JSON key and the
 * lookup used when saving or restoring. Moving a bar sends its progress divided by 100 to native
 * code. The on/off Switch forwards clicks to bypassSwitch and gets its state back through
 * toggleSwitchIndi.
 */
package com.alnetec.gigboardse.effector.filter

import android.content.Context
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBarWrapper
import com.alnetec.gigboardse.R
import com.alnetec.gigboardse.controller.pedal.Pedal
import org.json.JSONException
import org.json.JSONObject

class Equalizer(context: Context, fullBoard: LinearLayout, pedalName: String, layoutOrder: Int, fromQuickSw: Boolean) : Pedal<Any>(context, fullBoard, pedalName, layoutOrder, fromQuickSw) {
    private val onoffSwitch = slotLayout.findViewById<Switch>(R.id.onoffSwitch)
    private val eqBands = slotLayout.findViewById<LinearLayout>(R.id.eqBands)

    private external fun setBandEQ(num: Int, value: Float)

    external override fun enable(isToggled: Boolean)

    init {
        setupListener()
        applyControlValues()
    }

    override fun setupListener() {
        onoffSwitch.setOnClickListener { bypassSwitch.performClick() }
        // Every child of eqBands must be a VerticalSeekBarWrapper with the SeekBar as its first
        // child, or the casts throw; with no children the loop does nothing.
        for(j in 0..(eqBands.childCount - 1)) {
            val eqBand = eqBands.getChildAt(j) as VerticalSeekBarWrapper
            val seekBar = eqBand.getChildAt(0) as SeekBar
            // setJsonValue and getJsonValue find this bar again by its Int tag, so no other view
            // in slotLayout may carry the same Int tag.
            seekBar.tag = j
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStopTrackingTouch(seekBar: SeekBar) {}

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Progress 50 becomes 0.5. This also fires for progress set in code, so
                    // restores from JSON reach native code too.
                    setBandEQ(seekBar.tag as Int, progress/100f)
                }
            })
            seekBar.progress = 50
        }
    }

    override fun setJsonValue(jsonData: String) {
        try {
            val obj = JSONObject(jsonData)

            bypassSwitch.isChecked = obj.optBoolean("enabled", true)
            for(j in 0..(eqBands.childCount - 1)) {
                // A missing key gives 0.5, which rounds to progress 50, and a stored 0.734 becomes
                // 73.
                val value = obj.optDouble("eq_" + j, .5).toFloat()
                (slotLayout.findViewWithTag<SeekBar>(j)).progress = Math.round(value*100f)
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun getJsonValue(): String {
        val obj = JSONObject()
        try {
            obj.put("enabled", bypassSwitch.isChecked)
            for(j in 0..(eqBands.childCount - 1)) {
                val seekBar = (slotLayout.findViewWithTag<SeekBar>(j))
                // Saved with two-decimal precision, matching what setJsonValue can restore.
                obj.put("eq_" + j, seekBar.progress.toDouble()/100)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return obj.toString()
    }

    override fun toggleSwitchIndi(toggle: Boolean) {
        // Setting isChecked does not fire the click listener, so bypassSwitch is not clicked
        // again.
        onoffSwitch.isChecked = toggle
    }
}
