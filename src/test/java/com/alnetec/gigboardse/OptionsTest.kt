/*
 * Checks the options popup and the activity-wide behaviour against three observers: the views, the
 * optionSetting shared preferences and the values the engine recorded through EngineProbe. The
 * audio API, device and buffer choices are each expected to land in all three. Headset broadcasts,
 * back presses, credits and the ad layout are checked through views, toasts and the engine's
 * running and paused keys. Some tests call a spinner's listener directly with a null view, the way
 * a restored selection arrives.
 */
package com.alnetec.gigboardse

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.alnetec.gigboardse.controller.MainActivity
import com.alnetec.gigboardse.controller.device.AudioDeviceListEntry
import com.alnetec.gigboardse.controller.device.AudioDeviceSpinner
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Options popup, headset, credits, back, saved options and ads (GUIDE jobs 2 and 10 to 14). */
class OptionsTest : BoardTest() {
    /**
     * Opens the same preference file the activity writes, so the test reads the stored options
     * directly.
     */
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("optionSetting", Context.MODE_PRIVATE)

    private fun visibility(activity: MainActivity, id: Int) = activity.findViewById<View>(id).visibility

    @Test
    fun theAudioApiChoiceIsSavedAndSentToTheEngine() {
        val activity = Board.launch()
        Board.click(activity, R.id.optionToggle)
        assertEquals(View.VISIBLE, visibility(activity, R.id.optionPopup))
        assertEquals(View.VISIBLE, visibility(activity, R.id.audioApiRG))
        // AAudio is the default. The engine receives 0 for AAudio and 1 for OpenSL ES, and the
        // same number is stored as customAudioApi.
        assertTrue(activity.findViewById<RadioButton>(R.id.audioAAudio).isChecked)

        activity.findViewById<RadioButton>(R.id.audioOpenSLES).performClick()
        assertEquals(1f, EngineProbe.value("api"))
        assertEquals(1, prefs().getInt("customAudioApi", -1))
        activity.findViewById<RadioButton>(R.id.audioAAudio).performClick()
        assertEquals(0f, EngineProbe.value("api"))
        assertEquals(0, prefs().getInt("customAudioApi", -1))
    }

    @Test
    fun theShownDevicesReachTheEngineAndRestartTheStreams() {
        val activity = Board.launch()
        // No restart happens before the popup opens; EngineProbe reports -1 for a key that was
        // never set.
        assertEquals(-1f, EngineProbe.value("restarts"))
        Board.click(activity, R.id.optionToggle)
        for ((id, key, pref) in listOf(Triple(R.id.recordingDeviceSpinner, "MainActivity.setRecordingDeviceId", "recordId"),
                                      Triple(R.id.playbackDeviceSpinner, "MainActivity.setPlaybackDeviceId", "playId"))) {
            val spinner = activity.findViewById<AudioDeviceSpinner>(id)
            // Each spinner lists the single device of its direction that Board.launch added. Its
            // id has already reached the engine and the preferences.
            assertEquals(1, spinner.adapter.count)
            val device = spinner.selectedItem as AudioDeviceListEntry
            assertEquals(device.id.toFloat(), EngineProbe.value(key))
            assertEquals(device.id, prefs().getInt(pref, -1))
            // A selection reported with no view, as after a restore, is taken the same way.
            spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 0, device.id.toLong())
        }
        // The count covers both spinners, including the two selections passed straight to their
        // listeners.
        assertEquals(4f, EngineProbe.value("restarts"))
    }

    @Test
    fun theBufferSizeFollowsTheSwitchAndTheCustomChoice() {
        val activity = Board.launch()
        Board.click(activity, R.id.optionToggle)
        val current = activity.findViewById<TextView>(R.id.currentBufferSizeView)
        val useDevice = activity.findViewById<Switch>(R.id.useDeviceBufferSw)
        // The device buffer reads 192 here, and with useDeviceBuffer on, that is the current size.
        assertEquals("192", activity.findViewById<TextView>(R.id.deviceBufferSizeView).text)
        assertEquals("192", current.text)
        assertTrue(useDevice.isChecked)

        // Position 8 of the custom list is 256 and position 2 is 64. Choosing a custom size turns
        // the device switch off and stores both the flag and the size.
        activity.findViewById<Spinner>(R.id.customBufferSpin).setSelection(8)
        Board.idle()
        assertEquals("256", current.text)
        assertEquals(256f, EngineProbe.value("bufferSize"))
        assertFalse(useDevice.isChecked)
        assertFalse(prefs().getBoolean("useDeviceBuffer", true))
        assertEquals(256, prefs().getInt("customBufferSize", -1))
        val spinner = activity.findViewById<Spinner>(R.id.customBufferSpin)
        // A selection delivered with a null view, as after a restore, is still sent to the engine.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 2, 2)
        assertEquals(64f, EngineProbe.value("bufferSize"))

        // Turning the switch back on restores 192, stores the flag and puts the custom spinner
        // back at position 0.
        useDevice.performClick()
        Board.idle()
        assertEquals("192", current.text)
        assertEquals(192f, EngineProbe.value("bufferSize"))
        assertTrue(prefs().getBoolean("useDeviceBuffer", false))
        assertEquals(0, activity.findViewById<Spinner>(R.id.customBufferSpin).selectedItemPosition)
    }

    @Test
    fun underOpenSlEsABufferChangeKeepsTheBoard() {
        val activity = Board.launch()
        Board.add(activity, "fuzz")
        Board.add(activity, "delay")
        Board.click(activity, R.id.optionToggle)
        // Under OpenSL ES, a buffer change must leave the pedals in place. The board keeps delay
        // and fuzz, the engine keeps their numbers 14 and 8 in that order, and the stream keeps
        // running.
        activity.findViewById<RadioButton>(R.id.audioOpenSLES).performClick()
        activity.findViewById<Spinner>(R.id.customBufferSpin).setSelection(2)
        Board.idle()
        assertEquals(64f, EngineProbe.value("bufferSize"))
        assertEquals(listOf("delay", "fuzz"), Board.names(activity))
        assertEquals(listOf(14, 8), EngineProbe.order().toList())
        assertEquals(1f, EngineProbe.value("running"))
    }

    @Test
    fun theHeadsetStartsAndStopsTheBoard() {
        val activity = Board.launch()
        val plug = Intent(Intent.ACTION_HEADSET_PLUG)
        // State 1 hides the headset warning and starts the engine; state 0 shows the warning and
        // pauses it. The same Intent is reused, with putExtra replacing its state.
        activity.sendStickyBroadcast(plug.putExtra("state", 1))
        Board.idle()
        assertEquals(View.GONE, visibility(activity, R.id.headsetView))
        assertEquals(listOf(1f, 0f), listOf("running", "paused").map { EngineProbe.value(it) })

        activity.sendStickyBroadcast(plug.putExtra("state", 0))
        Board.idle()
        assertEquals(View.VISIBLE, visibility(activity, R.id.headsetView))
        assertEquals(listOf(0f, 1f), listOf("running", "paused").map { EngineProbe.value(it) })

        // The warning's switch hides the warning and starts the engine again, with no headset
        // plugged in.
        activity.findViewById<Switch>(R.id.headsetViewSw).performClick()
        assertEquals(View.GONE, visibility(activity, R.id.headsetView))
        assertEquals(listOf(1f, 0f), listOf("running", "paused").map { EngineProbe.value(it) })
    }

    @Test
    fun aHeadsetPluggedInBeforeTheStartIsSeenAtOnce() {
        // The broadcast is sticky, so one sent before launch is delivered as soon as the activity
        // registers for it.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        val activity = Board.launch()
        assertEquals(View.GONE, visibility(activity, R.id.headsetView))
    }

    @Test
    fun creditsOpenAndClose() {
        val activity = Board.launch()
        Board.click(activity, R.id.creditToggle)
        assertEquals(View.VISIBLE, visibility(activity, R.id.creditView))
        Board.click(activity, R.id.creditToggle)
        assertEquals(View.GONE, visibility(activity, R.id.creditView))
    }

    @Test
    fun backClosesAPopupThenLeavesAnEditorThenAsksBeforeExiting() {
        val activity = Board.launch()
        Board.click(activity, R.id.addPedal)
        // The first back closes the collection popup and shows no toast.
        activity.onBackPressed()
        Board.idle()
        assertEquals(View.GONE, visibility(activity, R.id.collections))
        assertNull(ShadowToast.getLatestToast())

        val preset = activity.findViewById<TextView>(Board.id(activity, "preset_4"))
        // A long press on preset_4 opens its editor; back then only leaves the editor and shows
        // the name again.
        preset.performLongClick()
        activity.onBackPressed()
        assertEquals(View.VISIBLE, preset.visibility)
        assertNull(ShadowToast.getLatestToast())

        // With nothing open, back warns, and a second back finishes the activity.
        activity.onBackPressed()
        assertEquals("Press back button again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backWithoutThePermissionStillAsksBeforeExiting() {
        val activity = Board.launch(grant = false)
        // Without RECORD_AUDIO, the same double-back rule applies.
        activity.onBackPressed()
        assertEquals("Press back button again to exit", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun optionsAreWrittenOnTheFirstStartAndReadBackLater() {
        Board.launch()
        // The first start writes the defaults: device buffer on, size 192, AAudio.
        assertEquals(listOf(true, 192, 0), prefs().run { listOf(getBoolean("useDeviceBuffer", false), getInt("customBufferSize", 0), getInt("customAudioApi", -1)) })

        // The values committed here are read into the activity's fields and sent to the engine.
        // With devices=false, no audio devices are added, and the stored ids 7 and 9 come back
        // unchanged.
        prefs().edit().putBoolean("useDeviceBuffer", false).putInt("customBufferSize", 320).putInt("customAudioApi", 1)
            .putInt("recordId", 7).putInt("playId", 9).commit()
        val activity = Board.launch(devices = false)
        assertEquals(listOf(false, 320, 1, 7, 9), activity.run { listOf(useDeviceBuffer, customBufferSize, apiSelection, recordId, playId) })
        assertEquals(1f, EngineProbe.value("api"))
        assertEquals(320f, EngineProbe.value("bufferSize"))
        assertEquals("320", activity.findViewById<TextView>(R.id.currentBufferSizeView).text)
    }

    @Test
    fun theBannerStandInSitsInItsLayoutAndNoInterstitialShows() {
        val activity = Board.launch()
        // The banner layout's first child is an AdView, and opening and closing the credits leaves
        // the interstitial unset.
        assertTrue(activity.findViewById<android.widget.LinearLayout>(R.id.adLayout).getChildAt(0) is AdView)
        Board.click(activity, R.id.creditToggle)
        Board.click(activity, R.id.creditToggle)
        assertNull(activity.adHelper.mInterstitialAd)
    }
}
