/*
 * Controls a four-channel amplifier pedal whose sound is processed in native code: each knob and
 * channel button sends its value through a JNI call, and the on/off image forwards taps to
 * bypassSwitch. The init block wires listeners and sets defaults, then applyControlValues runs.
 * setJsonValue and getJsonValue read and write the same controls as JSON with the keys enabled,
 * channel, gain, master, treble, middle and bass. ampChannel mirrors the last channel sent to
 * native code so that it can be saved.
 */
package com.alnetec.gigboardse.effector.amplifier

import android.content.Context
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import com.alnetec.gigboardse.R
import com.alnetec.gigboardse.controller.pedal.Pedal
import com.alnetec.gigboardse.controller.view.Knob
import org.json.JSONException
import org.json.JSONObject

class RhinoAmp(context: Context,
               fullBoard: LinearLayout,
               pedalName: String,
               layoutOrder: Int,
               fromQuickSw: Boolean) : Pedal<Any>(context, fullBoard, pedalName, layoutOrder, fromQuickSw)
{
    /**
     * Last channel passed to setPreChannel and written out by getJsonValue; it starts at 0, the
     * clean channel.
     */
    private var ampChannel = 0
    /**
     * Channel numbers 0 to 3 for the clean, drive, more and dirty buttons, passed unchanged to
     * setAmpChannel.
     */
    private var clean      = 0
    private val drive      = 1
    private val more       = 2
    private val dirty      = 3
    /**
     * Band indices passed as the range argument of setBandEQ: 0 is bass, 1 is mid and 2 is treble.
     */
    private val treble     = 2
    private val mid        = 1
    private var bass       = 0


    /**
     * Native methods bound through JNI; calling one before its library is loaded throws
     * UnsatisfiedLinkError.
     */
    private external fun setGainVol(value : Float)
    private external fun setMasterVol(value : Float)
    private external fun setBandEQ(range : Int, value : Float)
    private external fun setAmpChannel(value : Int)

    
    external override fun enable(value : Boolean)
    override fun toggleSwitchIndi(value : Boolean)
    {
        if (value)
            onoffSwitch.setImageResource(R.drawable.switch_toggle_on)
        else
            onoffSwitch.setImageResource(R.drawable.switch_toggle_off)
    }
    
    
    private val onoffSwitch : ImageView        = slotLayout.findViewById(R.id.onoffSwitch)
    private val cleanBtn    : ImageButton      = slotLayout.findViewById(R.id.cleanBtn)
    private val driveBtn    : ImageButton      = slotLayout.findViewById(R.id.driveBtn)
    private val moreBtn     : ImageButton      = slotLayout.findViewById(R.id.moreBtn)
    private val dirtyBtn    : ImageButton      = slotLayout.findViewById(R.id.dirtyBtn)
    private val gainKnob    : Knob             = slotLayout.findViewById(R.id.driveKnob)
    private val masterKnob  : Knob             = slotLayout.findViewById(R.id.masterKnob)
    private val trebleKnob  : Knob             = slotLayout.findViewById(R.id.trebleKnob)
    private val middleKnob  : Knob             = slotLayout.findViewById(R.id.middleKnob)
    private val bassKnob    : Knob             = slotLayout.findViewById(R.id.bassKnob)


    /**
     * Kotlin runs property initialisers and init blocks in source order, so this block must stay
     * below the view fields it uses, or they would still be null.
     */
    init
    {
        setupListener()
        applyControlValues()
    }


    override fun setupListener()
    {
        // The indicator image acts as a second control for bypassSwitch.
        onoffSwitch.setOnClickListener { bypassSwitch.performClick() }

        gainKnob.setKnobStyle(Knob.KNOB_TWIN)
        gainKnob.setKnobListener(object : Knob.RotaryKnobListener{
            override fun onKnobChanged(value: Float) { setGainVol(value) }
        })
        gainKnob.state = 0.5f

        masterKnob.setKnobStyle(Knob.KNOB_TWIN)
        masterKnob.setKnobListener(object : Knob.RotaryKnobListener{
            override fun onKnobChanged(value: Float) { setMasterVol(value) }
        })
        masterKnob.state = 0.5f

        cleanBtn.setOnClickListener { setPreChannel(clean) }
        driveBtn.setOnClickListener { setPreChannel(drive) }
        moreBtn.setOnClickListener { setPreChannel(more) }
        dirtyBtn.setOnClickListener { setPreChannel(dirty) }
        // The button listeners are set before this click, so it runs setPreChannel(clean), which
        // highlights the clean button and sends channel 0 to native code.
        cleanBtn.performClick()

        trebleKnob.setKnobStyle(Knob.KNOB_TWIN)
        trebleKnob.setKnobListener(object : Knob.RotaryKnobListener{
            override fun onKnobChanged(value: Float) { setBandEQ(treble, value) }
        })
        trebleKnob.state = 0.5f

        middleKnob.setKnobStyle(Knob.KNOB_TWIN)
        middleKnob.setKnobListener(object : Knob.RotaryKnobListener{
            override fun onKnobChanged(value: Float) { setBandEQ(mid, value) }
        })
        middleKnob.state = 0.5f
        
        bassKnob.setKnobStyle(Knob.KNOB_TWIN)
        bassKnob.setKnobListener(object : Knob.RotaryKnobListener{
            override fun onKnobChanged(value: Float) { setBandEQ(bass, value) }
        })
        bassKnob.state = 0.5f
    }


    /**
     * Greys all four buttons, then colours only the one that matches channel. A value outside 0 to
     * 3 is still stored and sent, but every button stays grey. For example, setPreChannel(2) turns
     * moreBtn orange and passes 2 to setAmpChannel.
     */
    private fun setPreChannel(channel : Int)
    {
        cleanBtn.setImageResource(R.drawable.channel_grey)
        driveBtn.setImageResource(R.drawable.channel_grey)
        moreBtn.setImageResource(R.drawable.channel_grey)
        dirtyBtn.setImageResource(R.drawable.channel_grey)
        ampChannel = channel
        setAmpChannel(channel)
        if (channel == clean)
            cleanBtn.setImageResource(R.drawable.channel_white)
        else if (channel == drive)
            driveBtn.setImageResource(R.drawable.channel_yellow)
        else if (channel == more)
            moreBtn.setImageResource(R.drawable.channel_orange)
        else if (channel == dirty)
            dirtyBtn.setImageResource(R.drawable.channel_red)
    }
    
    
    /**
     * Missing keys fall back to the same defaults that setupListener sets, so "{}" gives the clean
     * channel, every knob at 0.5 and the pedal enabled. Malformed JSON throws in the JSONObject
     * constructor, so it is only logged and no control changes.
     */
    override fun setJsonValue(setting : String)
    {
        try
        {
            val jsonData : JSONObject = JSONObject(setting)
            setPreChannel(jsonData.optInt("channel", clean))
            gainKnob.state = jsonData.optDouble("gain", 0.5).toFloat()
            masterKnob.state = jsonData.optDouble("master", 0.5).toFloat()
            trebleKnob.state = jsonData.optDouble("treble", 0.5).toFloat()
            middleKnob.state = jsonData.optDouble("middle", 0.5).toFloat()
            bassKnob.state = jsonData.optDouble("bass", 0.5).toFloat()
            // The on/off state is applied after all tone settings are restored.
            bypassSwitch.setChecked(jsonData.optBoolean("enabled", true))
        } catch (e: JSONException)
        {
            e.printStackTrace()
        }
    }


    /**
     * If put throws, filling stops at that key and the partial object is still returned. The keys
     * match those read by setJsonValue, so the output can be fed back in.
     */
    override fun getJsonValue(): String
    {
        val jsonData = JSONObject()
        try
        {
            jsonData.put("enabled", bypassSwitch.isChecked)
            jsonData.put("channel", ampChannel)
            jsonData.put("gain", gainKnob.double)
            jsonData.put("master", masterKnob.double)
            jsonData.put("treble", trebleKnob.double)
            jsonData.put("middle", middleKnob.double)
            jsonData.put("bass", bassKnob.double)
        } catch (e: JSONException) { e.printStackTrace() }
        return jsonData.toString()
    }
}
