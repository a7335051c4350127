/*
 * Tests drive a pedal's preset popup through its views and check both the widgets and the rows
 * kept in that pedal's table in DBHelper.SETTING_DB. The companion helpers read a table back as
 * strings, collect the popup's list rows, commit an editor with the Done action, and confirm the
 * latest AlertDialog. savePreset chains these into one save. Each test then checks one rule: which
 * order a new row takes, the initial flag, modify, edit and delete on the checked row, the checked
 * state after a save, the toast shown with nothing checked, and that shift, tempo and band values
 * come back when a preset is applied.
 */
package com.alnetec.gigboardse

import android.app.Dialog
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alnetec.gigboardse.controller.MainActivity
import com.alnetec.gigboardse.controller.util.DBHelper
import com.alnetec.gigboardse.controller.view.Knob
import com.alnetec.gigboardse.effector.time.Delay
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Pedal presets in the preset popup (GUIDE job 6). */
class PresetsTest : BoardTest() {
    companion object {
        /**
         * Returns one list per row in _id order, so index 0 is the first preset saved. Each row
         * holds _id, order, name, setting JSON and initial, all read with getString, so the
         * initial flag compares as the text "true" or "false".
         */
        fun rows(table: String): List<List<String?>> =
            DBHelper.SETTING_DB.rawQuery("SELECT `_id`, `order`, `name`, `setting`, `initial` FROM `$table` ORDER BY `_id`", null).use { c ->
                generateSequence { if (c.moveToNext()) (0..4).map { c.getString(it) } else null }.toList()
            }

        /**
         * childCount counts only the views the RecyclerView has attached, so a row scrolled out of
         * view would be missing. Each row's root view is cast to LinearLayout.
         */
        fun listRows(activity: MainActivity): List<LinearLayout> {
            Board.idle()
            val list = activity.findViewById<RecyclerView>(R.id.valueSettingList)
            return (0 until list.childCount).map { list.getChildAt(it) as LinearLayout }
        }

        /**
         * Commits through the editor's action handler, as pressing Done on the keyboard would; the
         * tests read the table right after this call.
         */
        fun done(editor: TextView, text: String) {
            editor.text = text
            editor.onEditorAction(EditorInfo.IME_ACTION_DONE)
            Board.idle()
        }

        /**
         * The cast fails if no dialog has been shown or if the latest dialog is not an androidx
         * AlertDialog.
         */
        fun ok() {
            (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            Board.idle()
        }
    }

    private fun name(row: LinearLayout) = row.findViewById<TextView>(R.id.presetNameText)

    @Test
    fun aPedalPresetIsSavedNamedAndApplied() {
        val activity = Board.launch()
        val delay = Board.add(activity, "delay")
        val mix = delay.slotLayout.findViewById<Knob>(R.id.mixKnob)
        mix.state = 0.7f
        // The add button opens the popup with a new row whose order field is already open for
        // input.
        delay.slotLayout.findViewById<View>(R.id.addBtn).performClick()
        val row = listRows(activity).single()
        assertEquals("delay", activity.findViewById<TextView>(R.id.popupNameView).text)
        assertEquals(View.VISIBLE, row.findViewById<EditText>(R.id.setEditText).visibility)
        done(row.findViewById(R.id.setEditText), "3")
        done(row.findViewById(R.id.presetEditText), "Lead")
        // Typing "3" and "Lead" gives a row with order "3" and name "Lead", and its setting JSON
        // records the knob's 0.7 under mix.
        val saved = rows("delay").single()
        assertEquals(listOf("3", "Lead"), saved.subList(1, 3))
        assertEquals(0.7, JSONObject(saved[3]!!).getDouble("mix"), 1e-4)
        assertEquals("Lead", name(listRows(activity).single()).text)

        // The popup is closed and the knob is moved away to 0.2, so the restore seen below can
        // only come from applying the preset.
        Board.click(activity, R.id.poupRemove)
        mix.state = 0.2f
        delay.settingView.performClick()
        Board.idle()
        // Clicking a preset's name puts 0.7 back on the knob and in the engine, shows "Lead" on
        // the pedal's label, and hides the popup.
        name(listRows(activity).single()).performClick()
        Board.idle()
        assertEquals(0.7f, mix.state, 1e-4f)
        assertEquals(0.7f, EngineProbe.value("Delay.setMix"), 1e-4f)
        assertEquals("Lead", delay.settingView.text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.settingPopup).visibility)
    }

    /**
     * Re-submits the order field with its own text, which keeps the proposed order. The new row is
     * taken to be the last one in the list. With close false the popup stays open.
     */
    private fun savePreset(activity: MainActivity, pedal: com.alnetec.gigboardse.controller.pedal.Pedal<*>, name: String, close: Boolean = true) {
        pedal.slotLayout.findViewById<View>(R.id.addBtn).performClick()
        val row = listRows(activity).last()
        done(row.findViewById(R.id.setEditText), row.findViewById<EditText>(R.id.setEditText).text.toString())
        done(row.findViewById(R.id.presetEditText), name)
        if (close) Board.click(activity, R.id.poupRemove)
    }

    @Test
    fun theInitialPresetIsWhereANewlyAddedPedalStarts() {
        val activity = Board.launch()
        val fuzz = Board.add(activity, "fuzz")
        val drive = { p: com.alnetec.gigboardse.controller.pedal.Pedal<*> -> p.slotLayout.findViewById<Knob>(R.id.driveKnob) }
        drive(fuzz).state = 0.9f
        savePreset(activity, fuzz, "Hot")
        drive(fuzz).state = 0.1f
        savePreset(activity, fuzz, "Cold")
        // Two saves with accepted default orders get orders 1 and 2.
        assertEquals(listOf("1", "2"), rows("fuzz").map { it[1] })

        fuzz.settingView.performClick()
        val cold = listRows(activity).first { name(it).text == "Cold" }
        // Ticking initial on Cold sets only that row's flag, which gives "false", "true" in _id
        // order.
        cold.findViewById<CheckBox>(R.id.initialBtn).performClick()
        assertEquals(listOf("false", "true"), rows("fuzz").map { it[4] })
        Board.click(activity, R.id.poupRemove)

        // After the two fuzz_btn clicks, getPedalFromLayout finds a fuzz pedal that starts from
        // the flagged preset: label Cold and drive 0.1.
        Board.click(activity, R.id.addPedal)
        Board.click(activity, R.id.fuzz_btn)
        Board.click(activity, R.id.fuzz_btn)
        val again = activity.getPedalFromLayout("fuzz")!!
        assertEquals("Cold", again.settingView.text)
        assertEquals(0.1f, drive(again).state, 1e-4f)

        again.settingView.performClick()
        // Clicking the ticked box again clears the flag, so no row is initial. The re-added pedal
        // is then expected to show Hot, the first preset saved.
        listRows(activity).first { name(it).text == "Cold" }.findViewById<CheckBox>(R.id.initialBtn).performClick()
        assertEquals(listOf("false", "false"), rows("fuzz").map { it[4] })
        Board.click(activity, R.id.poupRemove)
        Board.click(activity, R.id.fuzz_btn)
        Board.click(activity, R.id.fuzz_btn)
        assertEquals("Hot", activity.getPedalFromLayout("fuzz")!!.settingView.text)
    }

    @Test
    fun theCheckedPresetIsModifiedEditedAndDeleted() {
        val activity = Board.launch()
        val reverb = Board.add(activity, "reverb")
        Board.click(activity, R.id.removePanel)
        val mix = reverb.slotLayout.findViewById<Knob>(R.id.mixKnob)
        mix.state = 0.4f
        savePreset(activity, reverb, "Hall")
        savePreset(activity, reverb, "Room")

        reverb.settingView.performClick()
        // The knob moves after the popup opens; Modify writes this 0.8 into the checked row only.
        mix.state = 0.8f
        listRows(activity).first { name(it).text == "Room" }.findViewById<CheckBox>(R.id.seleCheckbox).performClick()
        Board.click(activity, R.id.popupModi)
        assertEquals("Modify [Room] with current values?", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
        ok()
        // rows index 1 is Room and index 0 is Hall, by _id order. Hall keeps its 0.4.
        assertEquals(0.8, JSONObject(rows("reverb")[1][3]!!).getDouble("mix"), 1e-4)
        assertEquals(0.4, JSONObject(rows("reverb")[0][3]!!).getDouble("mix"), 1e-4)

        listRows(activity).first { name(it).text == "Room" }.findViewById<CheckBox>(R.id.seleCheckbox).performClick()
        Board.click(activity, R.id.popupEdit)
        // Edit opens the name editor only on the checked row, which is Room, the second row.
        val editing = listRows(activity).map { it.findViewById<EditText>(R.id.presetEditText).visibility }
        assertEquals(listOf(View.GONE, View.VISIBLE), editing)
        done(listRows(activity)[1].findViewById(R.id.presetEditText), "Studio")
        assertEquals(listOf("Hall", "Studio"), rows("reverb").map { it[2] })

        // Checking Hall leaves Studio unchecked, so Delete acts on Hall alone. After ok, Hall is
        // gone from both the table and the list.
        listRows(activity).first { name(it).text == "Hall" }.findViewById<CheckBox>(R.id.seleCheckbox).performClick()
        assertEquals(listOf(true, false), listRows(activity).map { it.findViewById<CheckBox>(R.id.seleCheckbox).isChecked })
        Board.click(activity, R.id.popupDelete)
        ok()
        assertEquals(listOf("Studio"), rows("reverb").map { it[2] })
        assertEquals(listOf("Studio"), listRows(activity).map { name(it).text.toString() })
    }

    @Test
    fun afterASaveTheRowJustSavedStaysChecked() {
        val activity = Board.launch()
        val chorus = Board.add(activity, "chorus")
        Board.click(activity, R.id.removePanel)
        // New rows take the next order, so Wobble sorts after Shimmer.
        savePreset(activity, chorus, "Shimmer", close = false)
        savePreset(activity, chorus, "Wobble", close = false)
        // Both saves keep the popup open. Only the row just saved, Wobble, is checked, so Delete
        // names it.
        val checked = listRows(activity).map { name(it).text.toString() to it.findViewById<CheckBox>(R.id.seleCheckbox).isChecked }
        assertEquals(listOf("Shimmer" to false, "Wobble" to true), checked)
        Board.click(activity, R.id.popupDelete)
        assertEquals("Delete [Wobble]?", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
    }

    @Test
    fun withNothingCheckedTheButtonsAskForAPreset() {
        val activity = Board.launch()
        val tuner = Board.add(activity, "tuner")
        Board.click(activity, R.id.removePanel)
        savePreset(activity, tuner, "Mine")
        // The label no longer matches Mine, and the popup is expected to open with no row checked.
        tuner.settingView.text = "other"
        tuner.settingView.performClick()
        assertEquals(listOf(false), listRows(activity).map { it.findViewById<CheckBox>(R.id.seleCheckbox).isChecked })
        for (button in listOf(R.id.popupModi, R.id.popupEdit, R.id.popupDelete)) {
            // The toasts are cleared before each click, so the latest toast is the one that click
            // produced. None of the three buttons changes the table.
            ShadowToast.reset()
            Board.click(activity, button)
            assertEquals("Select preset first.", ShadowToast.getTextOfLatestToast())
        }
        assertEquals(1, rows("tuner").size)
    }

    @Test
    fun appliedPresetsKeepTheShiftTempoAndBandTheyWereSavedWith() {
        val activity = Board.launch()
        val apply = { pedal: com.alnetec.gigboardse.controller.pedal.Pedal<*>, preset: String ->
            pedal.settingView.performClick()
            Board.idle()
            name(listRows(activity).first { name(it).text == preset }).performClick()
            Board.idle()
        }
        // The first preset's _id is 1, the same text as the shift button "1"; a pedal added
        // again tags its preset label with that _id.
        Board.add(activity, "pitchshifter").slotLayout.findViewWithTag<Button>("1").performClick()
        savePreset(activity, activity.getPedalFromLayout("pitchshifter")!!, "Up")
        Board.click(activity, R.id.pitchshifter_btn)
        Board.click(activity, R.id.pitchshifter_btn)
        val shifter = activity.getPedalFromLayout("pitchshifter")!!
        // The shift is moved to -12 before the preset is applied. Applying Up must bring the
        // engine back to the saved shift of 1.
        shifter.slotLayout.findViewWithTag<Button>("-12").performClick()
        apply(shifter, "Up")
        assertEquals(1f, EngineProbe.value("PitchShifter.setPitchShift"))

        val delay = Board.add(activity, "delay") as Delay
        // The tempo is saved at 100 and then moved to 200. Applying the preset shows 100 again.
        delay.updateBPM(100)
        savePreset(activity, delay, "Hundred")
        delay.updateBPM(200)
        apply(delay, "Hundred")
        assertEquals("100", delay.slotLayout.findViewById<TextView>(R.id.bpmView).text)

        val eq = Board.add(activity, "equalizer")
        // The band tagged 0 is saved at 53 and moved to 10. Applying Mid sets its progress back to
        // 53.
        val band = eq.slotLayout.findViewWithTag<SeekBar>(0)
        band.progress = 53
        savePreset(activity, eq, "Mid")
        band.progress = 10
        apply(eq, "Mid")
        assertEquals(53, band.progress)
    }
}
