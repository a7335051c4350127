/*
 * Runs a tempo-synced delay pedal: it works out the delay in milliseconds from a tempo and a note
 * length and passes it to native code, while mix and feedback go straight through. The tempo comes
 * from bpmKnob, the tap button through TapTempo, or updateBPM. The note length comes from beatKnob
 * or a row of note buttons, and both write beat. showBpmMillis is the shared step that recomputes
 * the delay, updates both text views and calls setDelayTime.
 */
package com.alnetec.gigboardse.effector.time

import android.content.Context
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.alnetec.gigboardse.R
import com.alnetec.gigboardse.controller.pedal.Pedal
import com.alnetec.gigboardse.controller.util.TapTempo
import com.alnetec.gigboardse.controller.view.Knob
import org.json.JSONException
import org.json.JSONObject

class Delay(context: Context, fullBoard: LinearLayout,
            pedalName: String, layoutOrder: Int,
            fromQuickSw: Boolean) : Pedal<Any>(context, fullBoard, pedalName,
    layoutOrder, fromQuickSw) {

    private val onoffSwitch: ImageButton = slotLayout.findViewById(R.id.onoffSwitch)
    private val mixKnob: Knob     = slotLayout.findViewById(R.id.mixKnob)
    private val bpmKnob: Knob     = slotLayout.findViewById(R.id.bpmKnob)
    private val beatKnob: Knob    = slotLayout.findViewById(R.id.beatKnob)
    private val feedbackKnob: Knob= slotLayout.findViewById(R.id.feedbackKnob)
    private val bpmView: TextView = slotLayout.findViewById(R.id.bpmView)
    private val delayMSView: TextView = slotLayout.findViewById(R.id.delayMSView)
    /**
     * Top of the tempo range; the bottom, 40, is written inline in the bpmKnob listener and in
     * updateBPM.
     */
    private val maxBpm            = 250
    private val tapBtn: Button    = slotLayout.findViewById(R.id.tapBtn)
    private val beatImages: LinearLayout = slotLayout.findViewById(R.id.beatImages)
    /**
     * bpm and beat are shared by the tempo and note-length paths; showBpmMillis reads both, so
     * each path sets its own field before calling it.
     */
    private var bpm               = 0
    private var beat              = 0f

    private val tapTempo = TapTempo(this)

    init {
        setupListener()
        applyControlValues()
    }

    override fun setupListener() {
        onoffSwitch.setOnClickListener { bypassSwitch.performClick() }

        setupBeatNote()
        mixKnob.setKnobStyle(Knob.KNOB_RECT)
        mixKnob.setKnobListener(object : Knob.RotaryKnobListener{
            override fun onKnobChanged(value: Float) {
                setMix(value)
            }
        })
        mixKnob.state = 0.3f

        // Knob range maps to 40..maxBpm
        bpmKnob.setKnobStyle(Knob.KNOB_RECT)
        bpmKnob.setKnobListener(object : Knob.RotaryKnobListener{
            override fun onKnobChanged(value: Float) {
                // For example, a knob value of 0.5 gives round(40 + 210 * 0.5) = 145 bpm.
                bpm = Math.round(40 + (maxBpm - 40) * value)
                showBpmMillis()
            }
        })
        bpmKnob.state = 0.5f

        // Beat is a fraction of a quarter note, never below 1/32
        beatKnob.setKnobStyle(Knob.KNOB_RECT)
        beatKnob.setKnobListener(object : Knob.RotaryKnobListener {
            override fun onKnobChanged(value: Float) {
                // A value of 0.01 becomes 0.03125; makeImageOff then clears every note highlight,
                // because a knob position need not match any button.
                beat = if(value < 0.03125f) 0.03125f else value
                showBpmMillis()
                makeImageOff()
            }
        })
        beatKnob.state = 0.5f

        feedbackKnob.setKnobStyle(Knob.KNOB_RECT)
        feedbackKnob.setKnobListener(object : Knob.RotaryKnobListener{
            override fun onKnobChanged(value: Float) {
                setFeedback(value)
            }
        })
        feedbackKnob.state = 0.5f

        tapBtn.setOnClickListener {
            tapTempo.calTempo()
        }
    }

    /**
     * Each button's drawables are looked up by its view id's entry name, plain for off and with
     * "_sele" added for on, so the drawable resources must be named after the button ids;
     * getIdentifier returns 0 when no such resource exists.
     */
    private fun setupBeatNote() {

        // Each note button's tag holds its drawable ids: [normal, selected]
        for (i in 0 until beatImages.childCount) {
            val button = beatImages.getChildAt(i) as ImageButton
            val id    = button.id
            val name  = mContext.resources.getResourceEntryName(id)
            val sele  = name+"_sele"
            val idOff = mContext.resources.getIdentifier(name, "drawable", mContext.packageName)
            val idOn  = mContext.resources.getIdentifier(sele, "drawable", mContext.packageName)
            val imageArray = intArrayOf(idOff, idOn)
            beatImages.getChildAt(i).tag = imageArray

            button.setOnClickListener {
                // Button id names not listed here fall back to an eighth note, 0.5.
                beat = when(name){
                    "note_quater" -> 1.0f
                    "note_quater_tri" -> 2.0f/3

                    "note_8th_dot" -> 0.75f
                    "note_8th" -> 0.5f
                    "note_8th_tri" -> 1.0f/3

                    "note_16th" -> 0.25f
                    else -> 0.5f
                }
                showBpmMillis()
                // The knob is moved to the chosen fraction so both controls agree, then every
                // button is reset before this one gets its selected image.
                beatKnob.state = beat
                beatKnob.invalidate()
                makeImageOff()
                val imaArray = button.tag as IntArray
                button.setImageResource(imaArray[1])
            }
        }
    }

    private fun makeImageOff() {
        for (i in 0 until beatImages.childCount) {
            val button = beatImages.getChildAt(i) as ImageButton
            val imageArray = button.tag as IntArray
            button.setImageResource(imageArray[0])
        }
    }

    override fun updateBPM(updatedBpm: Int) {
        bpm = updatedBpm
        // This is the inverse of the bpmKnob mapping: 145 gives (145 - 40) / 210 = 0.5.
        val bpmPer = (updatedBpm - 40).toFloat() / (maxBpm - 40)
        bpmKnob.state = bpmPer
        bpmKnob.invalidate()

    }

    private fun showBpmMillis() {
        bpmView.text = bpm.toString()
        // Milliseconds per quarter note times the fraction: at 120 bpm and beat 0.5, 60 / 120 *
        // 1000 * 0.5 = 250 ms.
        val delayTime = (60.0f / bpm * 1000.0f * beat).toInt()
        delayMSView.text = delayTime.toString()
        setDelayTime(delayTime)
    }

    override fun setJsonValue(setting: String) {
        try {
            val jsonObject = JSONObject(setting)
            mixKnob.state = jsonObject.optDouble("mix", 0.3).toFloat()
            // The "bpm" and "beat" keys hold knob positions from 0 to 1, not beats per minute or a
            // note length; the fallbacks match the start states set in setupListener.
            bpmKnob.state = jsonObject.optDouble("bpm", 0.5).toFloat()
            beatKnob.state = jsonObject.optDouble("beat", 0.5).toFloat()
            feedbackKnob.state = jsonObject.optDouble("feedback", 0.5).toFloat()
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
            jsonObject.put("bpm", bpmKnob.double)
            jsonObject.put("beat", beatKnob.double)
            jsonObject.put("feedback", feedbackKnob.double)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObject.toString()
    }

    override fun toggleSwitchIndi(value: Boolean) {
        if (value)
            onoffSwitch.setImageResource(R.drawable.switch_foot_red)
        else
            onoffSwitch.setImageResource(R.drawable.switch_foot_off)
    }

    external override fun enable(value: Boolean)
    external fun setMix(value: Float)
    external fun setFeedback(value: Float)
    private external fun setDelayTime(value: Int)
}
