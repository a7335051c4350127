/*
 * Controls a speaker-cabinet pedal processed in native code: a microphone-location radio group, a
 * distance slider, an angle knob and an open-back switch each send their values through JNI. The
 * init block wires listeners and sets defaults before applyControlValues runs. setJsonValue and
 * getJsonValue save and restore the same controls as JSON with the keys enabled, location,
 * distance, angle and openback. locationNum keeps the index of the checked location button so that
 * it can be saved.
 */
package com.alnetec.gigboardse.effector.cabinet

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import com.alnetec.gigboardse.R
import com.alnetec.gigboardse.controller.pedal.Pedal
import com.alnetec.gigboardse.controller.view.Knob
import org.json.JSONException
import org.json.JSONObject

class Cabinet(context: Context,
              fullBoard: LinearLayout,
              pedalName: String,
              layoutOrder: Int,
              fromQuickSw: Boolean) : Pedal<Any>(context, fullBoard, pedalName, layoutOrder, fromQuickSw)
{
    /**
     * Index 0 to 3 of the checked location button, in the order setJsonValue uses. It starts at 0,
     * but the default check of capEdge runs the group listener and sets it to 1.
     */
    private var locationNum = 0
    
    /**
     * Native methods bound through JNI; calling one before its library is loaded throws
     * UnsatisfiedLinkError.
     */
    private external fun setLocation(value : Float)
    external fun setAngle(value : Float)
    external fun setDistance(value : Float)
    private external fun openBack(value : Boolean)
    
    
    external override fun enable(value : Boolean)
    override fun toggleSwitchIndi(value : Boolean)
    {
        if (value)
            onoffSwitch.setImageResource(R.drawable.switch_green_on)
        else
            onoffSwitch.setImageResource(R.drawable.switch_green_off)
    }

    
    private val onoffSwitch  : ImageView     = slotLayout.findViewById(R.id.onoffSwitch)
    private val openBack     : Switch        = slotLayout.findViewById(R.id.openBack)
    private val distanceBar  : SeekBar       = slotLayout.findViewById(R.id.distanceBar)
    private val location     : RadioGroup    = slotLayout.findViewById(R.id.location)
    private val cap          : RadioButton   = slotLayout.findViewById(R.id.cap)
    private val capEdge      : RadioButton   = slotLayout.findViewById(R.id.capEdge)
    private val cone         : RadioButton   = slotLayout.findViewById(R.id.cone)
    private val coneEdge     : RadioButton   = slotLayout.findViewById(R.id.coneEdge)
    private val angleKnob    : Knob          = slotLayout.findViewById(R.id.angleKnob)


    /**
     * Must stay below the view fields, because Kotlin initialises properties and init blocks in
     * source order.
     */
    init
    {
        setupListener()
        applyControlValues()
    }


    override fun setupListener()
    {
        onoffSwitch.setOnClickListener { bypassSwitch.performClick() }
        
        openBack.setOnCheckedChangeListener { _, isChecked -> openBack(isChecked) }
        
        location.setOnCheckedChangeListener { _, checkedId ->
            var value = 0.0f
            // Maps the checked button to an offset and an index: cap gives 3.0, capEdge 0.0, cone
            // -3.0 and coneEdge -6.0. An unknown id sends 0.0 and keeps the previous locationNum.
            // For example, checking coneEdge calls setLocation(-6.0) and stores 3.
            if (checkedId == R.id.cap)
            {   value = 3.0f;   locationNum = 0 }
            else if (checkedId == R.id.capEdge)                   locationNum = 1
            else if (checkedId == R.id.cone)
            {   value = -3.0f;  locationNum = 2 }
            else if (checkedId == R.id.coneEdge)
            {   value = -6.0f;  locationNum = 3 }
            setLocation(value)
        }
        // Set after the listener is attached, so the listener runs, sends 0.0 to native code and
        // sets locationNum to 1.
        capEdge.isChecked = true

        distanceBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener
        {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean)
            {
                // Divides progress by 100, so the default progress of 50 sends 0.5.
                setDistance(progress.toFloat() / 100.0f)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) { }
            override fun onStopTrackingTouch(seekBar: SeekBar) { }
        })
        distanceBar.progress = 50

        angleKnob.setKnobStyle(Knob.KNOB_RECT)
        angleKnob.setKnobListener(object : Knob.RotaryKnobListener{
                override fun onKnobChanged(value: Float) { setAngle(value) } })
        angleKnob.state = 0.5f
    }


    override fun setJsonValue(setting : String)
    {
        try
        {
            val jsonData = JSONObject(setting)
            bypassSwitch.setChecked(jsonData.optBoolean("enabled", true))
            // An index outside 0 to 3 leaves the current selection; the fallback 1 matches the
            // capEdge default.
            when (jsonData.optInt("location", 1))
            {
                0 -> cap.isChecked = true
                1 -> capEdge.isChecked = true
                2 -> cone.isChecked = true
                3 -> coneEdge.isChecked = true
            }
            // Rounds to the nearest step, so 0.567 becomes 57.
            distanceBar.progress = Math.round(jsonData.optDouble("distance", 0.5).toFloat() * 100f)
            angleKnob.state = jsonData.optDouble("angle", 0.5).toFloat()
            openBack.setChecked(jsonData.optBoolean("openback", false))
        } catch (e: JSONException) { e.printStackTrace() }
    }


    override fun getJsonValue(): String
    {
        // Reverses the scaling in setJsonValue, so progress 57 is saved as 0.57.
        val distance = distanceBar.progress / 100.0
        val jsonData = JSONObject()
        try
        {
            jsonData.put("enabled",     bypassSwitch.isChecked)
            jsonData.put("location",    locationNum)
            jsonData.put("distance",    distance)
            jsonData.put("angle",       angleKnob.double)
            jsonData.put("openback",    openBack.isChecked)
        } catch (e: JSONException) { e.printStackTrace() }
        return jsonData.toString()
    }
}
