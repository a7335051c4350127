/*
 * Adds each kind of pedal to a fresh board and drives its own controls: knobs, foot switches, note
 * buttons, tap tempo, channel and ratio buttons, the cabinet mic and the equalizer bars. Each
 * change is checked where it lands. That means the value the engine received, under a key built
 * from the pedal class's simple name and the setter, plus the pedal's drawables and texts. It also
 * means the JSON from getJsonValue, which setJsonValue must turn back into the same views and
 * engine values. Tap tempo runs on the real clock, so that test sleeps between taps instead of
 * only advancing the looper.
 */
package com.alnetec.gigboardse

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import com.alnetec.gigboardse.controller.MainActivity
import com.alnetec.gigboardse.controller.pedal.Pedal
import com.alnetec.gigboardse.controller.pedal.PedalHandler
import com.alnetec.gigboardse.controller.view.Knob
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Each pedal's own controls, its engine setters and its JSON (GUIDE job 5). */
class PedalsTest : BoardTest() {
    /**
     * Builds the engine key from the pedal's class and setter; for example, a Chorus pedal with
     * setMix reads "Chorus.setMix". Setters that take a band index append it, as in setBandEQ.2.
     */
    private fun engine(pedal: Pedal<*>, setter: String) = EngineProbe.value(pedal.javaClass.simpleName + "." + setter)

    /**
     * Searches only inside this pedal's slot, so pedals sharing view names don't find each other's
     * views.
     */
    private fun <T : android.view.View> Pedal<*>.view(name: String): T =
        slotLayout.findViewById(Board.id(activity, name))

    /**
     * Returns the drawable resource a view was created from, which tells which lamp or icon art is
     * shown.
     */
    private fun art(view: ImageView) = shadowOf(view.drawable).createdFromResId

    /**
     * Lists each pedal's knobs with the engine setter each one drives. The names are matched
     * literally against layout ids and engine keys.
     */
    private val knobs = mapOf(
        "noisegate" to listOf("inputKnob" to "setInputVol", "thresoldKnob" to "setThresold"),
        "compressor" to listOf("inputKnob" to "setInput", "outputKnob" to "setOutput", "blendKnob" to "setBlend",
            "attackKnob" to "setAttack", "releaseKnob" to "setRelease", "thresoldKnob" to "setThresold"),
        "autowah" to listOf("peakKnob" to "setPeak"),
        "cleanboost" to listOf("boostKnob" to "setBoost"),
        "overdrive" to listOf("driveKnob" to "setDrive", "toneKnob" to "setTone", "levelKnob" to "setLevel"),
        "distortion" to listOf("driveKnob" to "setDrive", "toneKnob" to "setTone", "levelKnob" to "setLevel"),
        "fuzz" to listOf("driveKnob" to "setDrive", "toneKnob" to "setTone", "levelKnob" to "setLevel"),
        "rhinoamp" to listOf("driveKnob" to "setGainVol", "masterKnob" to "setMasterVol", "bassKnob" to "setBandEQ.0",
            "middleKnob" to "setBandEQ.1", "trebleKnob" to "setBandEQ.2"),
        "phaser" to listOf("depthKnob" to "setDepth", "rateKnob" to "setRate"),
        "flanger" to listOf("mixKnob" to "setMix", "depthKnob" to "setDepth", "rateKnob" to "setRate"),
        "chorus" to listOf("mixKnob" to "setMix", "depthKnob" to "setDepth", "rateKnob" to "setRate"),
        "vibrato" to listOf("depthKnob" to "setDepth", "rateKnob" to "setRate"),
        "delay" to listOf("mixKnob" to "setMix", "feedbackKnob" to "setFeedback"),
        "reverb" to listOf("mixKnob" to "setMix", "widthKnob" to "setWidth"),
        "cabinet" to listOf("angleKnob" to "setAngle"),
    )

    @Test
    fun knobsReachTheEngineAndComeBackFromTheJson() {
        val activity = Board.launch()
        for ((name, controls) in knobs) {
            val pedal = Board.add(activity, name)
            controls.forEachIndexed { i, (knob, setter) ->
                pedal.view<Knob>(knob).state = 0.2f + 0.1f * i
                assertEquals("$name $knob", 0.2f + 0.1f * i, engine(pedal, setter), 1e-6f)
            }
            // The JSON is taken, every knob is moved to 0.95, and then the JSON is applied. A knob
            // that setJsonValue skipped would still read 0.95 and fail.
            val json = pedal.getJsonValue()
            controls.forEach { (knob, _) -> pedal.view<Knob>(knob).state = 0.95f }
            pedal.setJsonValue(json)
            controls.forEachIndexed { i, (knob, setter) ->
                assertEquals("$name $knob", 0.2f + 0.1f * i, pedal.view<Knob>(knob).state, 1e-4f)
                assertEquals("$name $knob", 0.2f + 0.1f * i, engine(pedal, setter), 1e-4f)
            }
        }
    }

    @Test
    fun aDraggedKnobTurnsFromWhereTheFingerLandsAndBackFromItsStop() {
        val activity = Board.launch()
        val chorus = Board.add(activity, "chorus")
        Board.click(activity, R.id.removePanel)
        val knob = chorus.view<Knob>("mixKnob")
        var time = 0L
        // A touch at an angle around the centre, clockwise from 3 o'clock, 10 ms after the last.
        fun touch(action: Int, degrees: Double) {
            // The touch lands a quarter of the knob's width from the centre. The y offset also
            // uses the width, so the touch circle stays round even if the view is not square.
            val x = knob.width / 2.0 + knob.width / 4.0 * Math.cos(Math.toRadians(degrees))
            val y = knob.height / 2.0 + knob.width / 4.0 * Math.sin(Math.toRadians(degrees))
            knob.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x.toFloat(), y.toFloat(), 0))
            time += 10
        }
        // Starting from the middle, a move from 350° to 340° goes anticlockwise on screen, since y
        // grows downward, and turns the knob down.
        knob.state = 0.5f
        touch(MotionEvent.ACTION_DOWN, 350.0)
        touch(MotionEvent.ACTION_MOVE, 340.0)
        assertTrue("${knob.state}", knob.state < 0.5f)
        touch(MotionEvent.ACTION_UP, 340.0)

        // At the top stop, moving on clockwise to 30° keeps the state at 1. The first move back,
        // to 20°, lowers it at once, without first unwinding the overshoot.
        knob.state = 1f
        touch(MotionEvent.ACTION_DOWN, 0.0)
        for (degrees in listOf(10.0, 20.0, 30.0)) touch(MotionEvent.ACTION_MOVE, degrees)
        assertEquals(1f, knob.state)
        touch(MotionEvent.ACTION_MOVE, 20.0)
        assertTrue("${knob.state}", knob.state < 1f)
        // The dragged value reaches the engine exactly as the knob holds it.
        assertEquals(knob.state, engine(chorus, "setMix"))
    }

    @Test
    fun bypassAndFootswitchTurnEachPedalOnAndOff() {
        // Lists the pedals whose on/off art is not the red foot switch, each with the view that
        // shows the state and its on and off drawables.
        val lamps = mapOf(
            "noisegate" to Triple("switchIndi", R.drawable.channel_yellow, R.drawable.channel_grey),
            "overdrive" to Triple("indicator", R.drawable.indicator_1_on, R.drawable.indicator_1_off),
            "rhinoamp" to Triple("onoffSwitch", R.drawable.switch_toggle_on, R.drawable.switch_toggle_off),
            "cabinet" to Triple("onoffSwitch", R.drawable.switch_green_on, R.drawable.switch_green_off),
            "autowah" to Triple("onoffSwitch", R.drawable.switch_foot_green, R.drawable.switch_foot_off),
            "distortion" to Triple("onoffSwitch", R.drawable.switch_foot_green, R.drawable.switch_foot_off),
            "flanger" to Triple("onoffSwitch", R.drawable.switch_foot_green, R.drawable.switch_foot_off),
            "pitchshifter" to Triple("onoffSwitch", R.drawable.switch_foot_yellow, R.drawable.switch_foot_off),
            "fuzz" to Triple("onoffSwitch", R.drawable.switch_foot_yellow, R.drawable.switch_foot_off),
            "tuner" to Triple("onoffSwitch", R.drawable.switch_foot_yellow, R.drawable.switch_foot_off),
        )
        val activity = Board.launch()
        for (p in PedalHandler.PEDALS.values()) {
            // Dropping the enum name's first character gives the name the popup and layout use.
            val name = p.name.drop(1)
            val pedal = Board.add(activity, name)
            val footswitch = pedal.view<android.view.View>("onoffSwitch")
            fun on(expected: Boolean) {
                assertEquals(name, expected, pedal.bypassSwitch.isChecked)
                assertEquals(name, if (expected) 1f else 0f, engine(pedal, "enable"))
                when (val lamp = lamps[name]) {
                    // With no lamp entry, a CompoundButton foot switch must match the state
                    // itself, and an image foot switch must show switch_foot_red or
                    // switch_foot_off.
                    null -> if (footswitch is CompoundButton) assertEquals(name, expected, footswitch.isChecked)
                            else assertEquals(name, if (expected) R.drawable.switch_foot_red else R.drawable.switch_foot_off, art(footswitch as ImageView))
                    else -> assertEquals(name, if (expected) lamp.second else lamp.third, art(pedal.view(lamp.first)))
                }
            }
            // A new pedal starts on. The foot switch turns it off and the bypass switch turns it
            // on again, and each step is checked in the switch, the engine and the art.
            on(true)
            footswitch.performClick()
            on(false)
            pedal.bypassSwitch.performClick()
            on(true)
        }
    }

    @Test
    fun delayShowsItsTimeFromTempoAndBeat() {
        val activity = Board.launch()
        val delay = Board.add(activity, "delay")
        // At 145 BPM a quarter lasts 60000 / 145 ≈ 413.8 ms. Half of that ≈ 206.9 and a quarter of
        // it ≈ 103.4, and each is shown truncated: 206, 413, 103.
        assertEquals("145", delay.view<TextView>("bpmView").text)
        assertEquals("206", delay.view<TextView>("delayMSView").text)
        assertEquals(206f, engine(delay, "setDelayTime"))

        val quarter = delay.view<ImageButton>("note_quater")
        // The note buttons also move beatKnob, with the quarter note setting it to 1. They swap
        // the selected art, so only one note is marked.
        quarter.performClick()
        assertEquals("413", delay.view<TextView>("delayMSView").text)
        assertEquals(1f, delay.view<Knob>("beatKnob").state)
        assertEquals(R.drawable.note_quater_sele, art(quarter))
        delay.view<ImageButton>("note_16th").performClick()
        assertEquals("103", delay.view<TextView>("delayMSView").text)
        assertEquals(R.drawable.note_quater, art(quarter))

        // With beatKnob at 0 the delay is 12 ms at 145 BPM. Raising bpmKnob to its top reads 250
        // BPM and sends 7 ms, the same beat: 12 × 145 / 250 ≈ 7.
        delay.view<Knob>("beatKnob").state = 0f
        assertEquals("12", delay.view<TextView>("delayMSView").text)
        delay.view<Knob>("bpmKnob").state = 1f
        assertEquals("250", delay.view<TextView>("bpmView").text)
        assertEquals(7f, engine(delay, "setDelayTime"))
    }

    /** TapTempo reads the real clock: taps 300 ms apart, then the 1.5 s pause that ends them. */
    private fun tap(pedal: Pedal<*>, times: Int) {
        repeat(times) {
            pedal.view<Button>("tapBtn").performClick()
            // idle(0) runs what the click posted without moving the looper clock.
            Board.idle(0)
            Thread.sleep(300)
        }
        // 1300 ms after the last 300 ms sleep makes 1.6 s, past the 1.5 s pause. idle(1600) then
        // runs the delayed step that ends the taps.
        Thread.sleep(1300)
        Board.idle(1600)
    }

    @Test
    fun tapTempoSetsTheTempoFromFiveTapsAndWarnsOnFewer() {
        val activity = Board.launch()
        val delay = Board.add(activity, "delay")
        val wah = Board.add(activity, "autowah")
        // Taps 300 ms apart mean 200 BPM; the range allows for the clicks and idles that lengthen
        // each gap.
        for (pedal in listOf(delay, wah)) {
            tap(pedal, 5)
            val bpm = pedal.view<TextView>("bpmView").text.toString().toInt()
            assertTrue("$bpm", bpm in 180..205)
        }
        // The reset ensures the next toast can only come from the three-tap run.
        ShadowToast.reset()
        tap(delay, 3)
        assertEquals("Tap least 5 times.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pitchShifterButtonsSetAndMarkTheShift() {
        val activity = Board.launch()
        val shifter = Board.add(activity, "pitchshifter")
        // Each shift button is found by its tag, which is the shift value as text.
        val down = shifter.slotLayout.findViewWithTag<Button>("-12")
        down.performClick()
        assertEquals(-12f, engine(shifter, "setPitchShift"))
        assertEquals(Color.GREEN, down.currentTextColor)
        assertEquals(-12, JSONObject(shifter.getJsonValue()).getInt("shift"))

        // Loading shift 0 moves the green mark from the -12 button to the 0 button and sends 0 to
        // the engine.
        shifter.setJsonValue("""{"enabled":true,"shift":0}""")
        assertEquals(0f, engine(shifter, "setPitchShift"))
        assertEquals(Color.WHITE, down.currentTextColor)
        assertEquals(Color.GREEN, shifter.slotLayout.findViewWithTag<Button>("0").currentTextColor)
    }

    @Test
    fun ampChannelsAreChosenShownAndSaved() {
        val activity = Board.launch()
        val amp = Board.add(activity, "rhinoamp")
        // The buttons are listed in channel order 0 to 3, matching the setAmpChannel value and the
        // JSON channel.
        val buttons = listOf("cleanBtn", "driveBtn", "moreBtn", "dirtyBtn").map { amp.view<ImageButton>(it) }
        buttons[1].performClick()
        assertEquals(1f, engine(amp, "setAmpChannel"))
        // Only the chosen channel lights up, each in its own colour: white for 0, yellow for 1,
        // orange for 2, red for 3. The others stay grey.
        assertEquals(listOf(R.drawable.channel_grey, R.drawable.channel_yellow, R.drawable.channel_grey, R.drawable.channel_grey), buttons.map { art(it) })
        assertEquals(1, JSONObject(amp.getJsonValue()).getInt("channel"))

        amp.setJsonValue("""{"channel":3}""")
        assertEquals(3f, engine(amp, "setAmpChannel"))
        assertEquals(R.drawable.channel_red, art(buttons[3]))
        buttons[2].performClick()
        assertEquals(R.drawable.channel_orange, art(buttons[2]))
        buttons[0].performClick()
        assertEquals(R.drawable.channel_white, art(buttons[0]))
    }

    @Test
    fun cabinetMicAndBackAreSetAndSaved() {
        val activity = Board.launch()
        val cabinet = Board.add(activity, "cabinet")
        // Location starts at 0. The cone mic sends -3 but is stored as JSON location 2, while JSON
        // location 3 sends -6.
        assertEquals(0f, engine(cabinet, "setLocation"))
        cabinet.view<RadioButton>("cone").isChecked = true
        assertEquals(-3f, engine(cabinet, "setLocation"))
        // distanceBar progress 37 reaches the engine as 0.37, a hundredth per step.
        cabinet.view<SeekBar>("distanceBar").progress = 37
        assertEquals(0.37f, engine(cabinet, "setDistance"), 1e-6f)
        cabinet.view<CompoundButton>("openBack").isChecked = true
        assertEquals(1f, engine(cabinet, "openBack"))
        val json = cabinet.getJsonValue()
        assertEquals(2, JSONObject(json).getInt("location"))

        cabinet.setJsonValue("""{"location":3,"distance":0.5,"openback":false}""")
        assertEquals(-6f, engine(cabinet, "setLocation"))
        assertEquals(0f, engine(cabinet, "openBack"))
        // Applying the earlier JSON again restores all three engine values.
        cabinet.setJsonValue(json)
        assertEquals(listOf(-3f, 0.37f, 1f), listOf("setLocation", "setDistance", "openBack").map { engine(cabinet, it) })
    }

    @Test
    fun equalizerBandsReachTheEngineAndTheJson() {
        val activity = Board.launch()
        val eq = Board.add(activity, "equalizer")
        val bands = eq.view<LinearLayout>("eqBands")
        // Each band in eqBands is a group whose first child is its SeekBar; this test uses band 2.
        val bar = (bands.getChildAt(2) as android.view.ViewGroup).getChildAt(0) as SeekBar
        bar.progress = 80
        assertEquals(0.8f, EngineProbe.value("Equalizer.setBandEQ.2"), 1e-6f)
        val json = eq.getJsonValue()
        assertEquals(0.8, JSONObject(json).getDouble("eq_2"), 1e-9)

        bar.progress = 10
        // Applying the JSON puts band 2 back at 80. The last band, never moved, reads 0.5 in the
        // engine afterwards.
        eq.setJsonValue(json)
        assertEquals(80, bar.progress)
        assertEquals(0.5f, EngineProbe.value("Equalizer.setBandEQ.${bands.childCount - 1}"), 1e-6f)
    }

    @Test
    fun compressorRatioButtonsMapToTheirRatio() {
        val activity = Board.launch()
        val comp = Board.add(activity, "compressor")
        // The default ratio is 10.
        assertEquals(10f, engine(comp, "setRatio"))
        comp.view<RadioButton>("ratio_2").isChecked = true
        assertEquals(2f, engine(comp, "setRatio"))
        assertEquals(2.0, JSONObject(comp.getJsonValue()).getDouble("ratio"), 1e-9)

        // A JSON ratio of 1.5 checks ratio_1_5. A ratio of 4 ends with ratio_3 checked and 3 sent,
        // not 4.
        comp.setJsonValue("""{"ratio":1.5}""")
        assertTrue(comp.view<RadioButton>("ratio_1_5").isChecked)
        assertEquals(1.5f, engine(comp, "setRatio"))
        comp.setJsonValue("""{"ratio":4}""")
        assertTrue(comp.view<RadioButton>("ratio_3").isChecked)
        assertEquals(3f, engine(comp, "setRatio"))
    }

    @Test
    fun metersDrawWhileOn() {
        val activity: MainActivity = Board.launch()
        val tuner = Board.add(activity, "tuner")
        Board.add(activity, "noisegate")
        Board.add(activity, "compressor")
        Board.click(activity, R.id.removePanel)
        // noteView is given text first so the check can see the tuner clear it while drawing.
        tuner.view<TextView>("noteView").text = "x"
        val board = activity.findViewById<LinearLayout>(R.id.pedalBoard)
        // Drawing the whole board once, into a bitmap of its size, runs each pedal's draw path.
        board.draw(Canvas(Bitmap.createBitmap(board.width, board.height, Bitmap.Config.ARGB_8888)))
        assertEquals("", tuner.view<TextView>("noteView").text)
    }
}
