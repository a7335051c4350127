/*
 * Exercises gig presets end to end: saving the board into the gigboard table from the settings
 * popup, applying a row to a foot-switch slot, modifying and renaming it, the long-press quick
 * switch, and applying the initial row at the next launch. Each check reads up to three places:
 * the table rows through PresetsTest's rows helper, the activity's presetMap, and the numbered
 * preset_N, footSw_N and editor_N views found by name. The popup list helpers, done and ok also
 * come from PresetsTest.
 */
package com.alnetec.gigboardse

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.alnetec.gigboardse.PresetsTest.Companion.done
import com.alnetec.gigboardse.PresetsTest.Companion.listRows
import com.alnetec.gigboardse.PresetsTest.Companion.ok
import com.alnetec.gigboardse.PresetsTest.Companion.rows
import com.alnetec.gigboardse.controller.MainActivity
import com.alnetec.gigboardse.controller.util.DBHelper
import com.alnetec.gigboardse.controller.view.Knob
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Gig presets and the quick switch (GUIDE jobs 7 and 8). */
class GigTest : BoardTest() {
    /**
     * Looks a view up by resource name, for the numbered views such as preset_1 or footSw_3.
     */
    private fun <T : View> view(activity: MainActivity, name: String): T =
        activity.findViewById(Board.id(activity, name))

    private fun text(activity: MainActivity, name: String) = view<TextView>(activity, name).text.toString()

    /**
     * Gives one flag per slot, in board order: true when the slot's content (child 1) is hidden.
     */
    private fun collapsed(activity: MainActivity) = Board.names(activity).map {
        activity.getPedalFromLayout(it)!!.slotLayout.getChildAt(1).visibility == View.GONE
    }

    @Test
    fun aGigPresetIsSavedAndAppliedToItsSlot() {
        val activity = Board.launch()
        Board.add(activity, "fuzz")
        Board.add(activity, "delay")
        Board.click(activity, R.id.removePanel)
        Board.click(activity, R.id.gigSave)
        // The save popup lists one row. Naming it Show writes a gigboard row whose columns 1 and 2
        // hold order 1 and the name, and whose column 3 holds the board JSON keyed by pedal name
        // in board order.
        val row = listRows(activity).single()
        done(row.findViewById(R.id.presetEditText), "Show")
        val saved = rows("gigboard").single()
        assertEquals(listOf("1", "Show"), saved.subList(1, 3))
        assertEquals(listOf("delay", "fuzz"), JSONObject(saved[3]!!).keys().asSequence().toList())
        Board.click(activity, R.id.poupRemove)

        // Switching to slot 2, which has no preset, clears the board.
        Board.click(activity, Board.id(activity, "footSw_2"))
        assertEquals(emptyList<String>(), Board.names(activity))

        Board.click(activity, R.id.gigSettingView)
        // Picking the row applies it to slot 1. The pedals come back in their saved order and
        // collapsed, delay shows "---" as its preset name, and the popup closes.
        listRows(activity).single().findViewById<TextView>(R.id.presetNameText).performClick()
        Board.idle()
        assertEquals("Show", text(activity, "preset_1"))
        assertTrue(view<RadioButton>(activity, "footSw_1").isChecked)
        assertEquals(listOf("delay", "fuzz"), Board.names(activity))
        assertEquals(listOf(true, true), collapsed(activity))
        assertEquals("---", activity.getPedalFromLayout("delay")!!.settingView.text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.settingPopup).visibility)

        // Modify saves the board as it is when confirmed, and the slot keeps the same values.
        Board.click(activity, R.id.gigSettingView)
        // Bypassing delay after the popup opens shows that Modify stores the board as it is at
        // confirmation. The stored JSON has delay disabled, and presetMap slot 1 holds the same
        // string.
        activity.getPedalFromLayout("delay")!!.bypassSwitch.performClick()
        Board.click(activity, R.id.popupModi)
        ok()
        val modified = rows("gigboard").single()[3]!!
        assertEquals(false, JSONObject(modified).getJSONObject("delay").getBoolean("enabled"))
        assertEquals(modified, activity.presetMap[1]!!.second)

        // An order with no slot leaves the slots and the popup as they are.
        Board.click(activity, R.id.popupEdit)
        // The order is changed to 9 and the name entered again before the row is picked.
        done(listRows(activity).single().findViewById(R.id.setEditText), "9")
        done(listRows(activity).single().findViewById(R.id.presetEditText), "Show")
        listRows(activity).single().findViewById<TextView>(R.id.presetNameText).performClick()
        Board.idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.settingPopup).visibility)
        assertEquals("Show", text(activity, "preset_1"))
    }

    @Test
    fun theQuickSwitchSavesLoadsAndRenamesItsSlots() {
        val activity = Board.launch()
        val chorus = Board.add(activity, "chorus")
        Board.click(activity, R.id.removePanel)
        // Setting Knob.state drives the pedal as a turn of the knob would.
        chorus.slotLayout.findViewById<Knob>(R.id.mixKnob).state = 0.3f
        val footSw1 = view<RadioButton>(activity, "footSw_1")
        // A long press on a switch with no preset saves a row named "new" and shows "Saved". A
        // second long press on the same switch, after the mix changes, updates that row and shows
        // "Modified".
        footSw1.performLongClick()
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertEquals("new", text(activity, "preset_1"))
        chorus.slotLayout.findViewById<Knob>(R.id.mixKnob).state = 0.6f
        footSw1.performLongClick()
        assertEquals("Modified", ShadowToast.getTextOfLatestToast())
        assertEquals(0.6, JSONObject(rows("gigboard").single()[3]!!).getJSONObject("chorus").getDouble("mix"), 1e-4)

        // This long press on footSw_2 writes no row; the table still holds one.
        view<RadioButton>(activity, "footSw_2").performLongClick()
        assertEquals(1, rows("gigboard").size)
        // Going to slot 2 and back to slot 1 reloads chorus with its stored mix of 0.6 and sends
        // that value to the engine again.
        Board.click(activity, Board.id(activity, "footSw_2"))
        assertEquals(emptyList<String>(), Board.names(activity))
        Board.click(activity, Board.id(activity, "footSw_1"))
        assertEquals(listOf("chorus"), Board.names(activity))
        assertEquals(0.6f, activity.getPedalFromLayout("chorus")!!.slotLayout.findViewById<Knob>(R.id.mixKnob).state, 1e-4f)
        assertEquals(0.6f, EngineProbe.value("Chorus.setMix"), 1e-4f)

        // A long press on the name opens editor_1 with the current name. Committing with done
        // renames preset_1, gigSettingView and the row's name column, hides the editor and leaves
        // bottomExtra visible.
        view<TextView>(activity, "preset_1").performLongClick()
        val editor = view<EditText>(activity, "editor_1")
        assertEquals(View.VISIBLE, editor.visibility)
        assertEquals("new", editor.text.toString())
        done(editor, "Verse")
        assertEquals("Verse", text(activity, "preset_1"))
        assertEquals("Verse", text(activity, "gigSettingView"))
        assertEquals("Verse", rows("gigboard").single()[2])
        assertEquals(View.GONE, editor.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottomExtra).visibility)

        // Renaming slot 2, which has no preset, creates a row with order 2. presetMap slot 2 then
        // holds that row's column 0 value.
        view<TextView>(activity, "preset_2").performLongClick()
        done(view<EditText>(activity, "editor_2"), "Bridge")
        assertEquals(listOf("2", "Bridge"), rows("gigboard")[1].subList(1, 3))
        assertEquals(rows("gigboard")[1][0], activity.presetMap[2]!!.first)
    }

    @Test
    fun slotsComeBackAtTheNextStartFromTheInitialRow() {
        // The first launch creates the database, which BoardTest deletes before each test. The row
        // inserted next, with initial set to 'true', is the one the second launch applies.
        Board.launch().finish()
        DBHelper.SETTING_DB.execSQL("INSERT INTO gigboard (`order`, `name`, `setting`, `initial`) VALUES (3, 'Intro', ?, 'true')",
            arrayOf("""{"tuner":{"enabled":false,"preset":"Quiet"}}"""))
        val activity = Board.launch()
        // Only slot 3 gets a name and footSw_3 is checked. Tuner returns disabled and shows its
        // preset name Quiet.
        assertEquals(listOf("---", "---", "Intro"), (1..3).map { text(activity, "preset_$it") })
        assertTrue(view<RadioButton>(activity, "footSw_3").isChecked)
        assertEquals(listOf("tuner"), Board.names(activity))
        assertEquals("Quiet", activity.getPedalFromLayout("tuner")!!.settingView.text)
        assertEquals(false, activity.getPedalFromLayout("tuner")!!.bypassSwitch.isChecked)
    }
}
