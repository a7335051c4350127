/*
 * Binds the preset foot switches, their name labels and their inline name editors in the board
 * panel to rows of the settings database, and keeps the activity's presetMap of slot number to
 * (row id, setting JSON) in step with them. The init block tags each slot's views with its number,
 * loads the rows and clicks the starting switch. After that, a tap makes a slot current and loads
 * its setting into gigJson. A long press on the current switch stores gigJson into that slot, and
 * a long press on a label opens its editor to rename the slot. A slot whose id is "-1" has no row
 * yet, so the first save or rename inserts one and reads back its _id.
 */
package com.alnetec.gigboardse.controller

import android.database.Cursor
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.alnetec.gigboardse.R
import com.alnetec.gigboardse.controller.util.DBHelper
import com.alnetec.gigboardse.controller.util.RToast
import com.alnetec.gigboardse.controller.util.RhinoToast
import com.alnetec.gigboardse.controller.util.Utility

/**
 * Every view is found by building its resource name from the slot number, so slot 3 uses preset_3,
 * editor_3 and footSw_3, and each number in quickSwRange needs all three ids in the layout.
 */
class QuickSwitch(private val activity: MainActivity) {

    /**
     * This foreground is drawn over a preset label to mark the current slot; the tap listener
     * clears it from every label before setting it on one.
     */
    private val seleDrawable = activity.resources.getDrawable(R.drawable.preset_selected ,null)
    /**
     * Tapping a foot switch makes its slot current; a tap on the already current switch changes
     * nothing, because the old value is kept and compared after seleQuickSw is overwritten.
     */
    private val buttonListener = View.OnClickListener{
        val seleQuickSw = activity.seleQuickSw
        activity.seleQuickSw = it.tag.toString().toInt()
        if(activity.seleQuickSw != seleQuickSw){
            // Switches stay unclickable while the slot changes, so another tap cannot start a
            // second switch partway through.
            clickableFootSw(false)
            // The switches sit in two radio groups, and each group keeps only its own buttons
            // exclusive, so both groups are cleared before the chosen button is checked.
            activity.findViewById<RadioGroup>(R.id.footGroup_1).clearCheck()
            activity.findViewById<RadioGroup>(R.id.footGroup_2).clearCheck()
            for (i in activity.quickSwRange){
                val viewId = activity.resources.getIdentifier("preset_$i", "id", activity.packageName)
                activity.findViewById<LinearLayout>(R.id.gigBoardPanel).findViewById<TextView>(viewId).foreground = null
            }
            val footSwId = activity.resources.getIdentifier("footSw_${activity.seleQuickSw}" ,"id" ,activity.packageName)
            activity.findViewById<LinearLayout>(R.id.gigBoardPanel).findViewById<RadioButton>(footSwId).isChecked = true
            val viewId = activity.resources.getIdentifier("preset_${activity.seleQuickSw}", "id", activity.packageName)
            val thisView = activity.findViewById<LinearLayout>(R.id.gigBoardPanel).findViewById<TextView>(viewId)
            thisView.foreground = seleDrawable
            activity.findViewById<TextView>(R.id.gigSettingView).text = thisView.text.toString()
            // A slot with no presetMap entry is treated as blank.
            var gigJsonValue = activity.presetMap[activity.seleQuickSw]?.second
            if(gigJsonValue == null){gigJsonValue = activity.blank}
            // The setting is loaded only if the label has a name and the JSON has at least 5
            // characters; an empty setting from a rename-only row has length 0, so gigJson is
            // reset to blank.
            if (thisView.text.toString() != activity.blank && gigJsonValue.length >= 5) {
                activity.gigJson.setGigJsonValue(gigJsonValue)
            } else {
                activity.gigJson.setGigJsonValue(activity.blank)
            }
            clickableFootSw(true)
        }

    }

    /**
     * Long-pressing the current switch saves gigJson into that slot; a long press on any other
     * switch does nothing here.
     */
    private val buttonLongListener = View.OnLongClickListener {
        val tag = it.tag.toString().toInt()
        if(tag == activity.seleQuickSw){
            clickableFootSw(false)
            val viewId = activity.resources.getIdentifier("preset_$tag", "id", activity.packageName)
            val thisView = activity.findViewById<LinearLayout>(R.id.gigBoardPanel).findViewById<TextView>(viewId)
            val stringId = activity.presetMap[tag]?.first.toString()
            var gigJsonValue = activity.gigJson.getGigJsonValue()
            // With no row yet, one named 'new' is inserted, then the highest _id is read to learn
            // its key, which relies on the newest row being the one just inserted.
            if(stringId == "-1"){
                val addCmd = "INSERT INTO `${activity.pedalName}` (`order`, `name`, `setting`, `initial`) " +
                        "VALUES ($tag, 'new', ?, 'false');"
                DBHelper.SETTING_DB.execSQL(addCmd, arrayOf<Any>(gigJsonValue))
                val c:Cursor = DBHelper.SETTING_DB.rawQuery(" SELECT * FROM `${activity.pedalName}` ORDER BY `_id` DESC LIMIT 1; ",null)
                c.moveToFirst()
                val newId = c.getString(c.getColumnIndex("_id"))
                c.close()
                thisView.text = activity.getString(R.string.preset_new)
                activity.findViewById<TextView>(R.id.gigSettingView).text = activity.getString(R.string.preset_new)
                // The selection mark is set only when more than 3 characters were saved.
                if(gigJsonValue.length >3){
                    thisView.foreground = seleDrawable
                }
                activity.presetMap[tag] = Pair(newId,gigJsonValue)
                RhinoToast.rhinoToast(activity, RToast.NORMAL, "Saved")
            }else{
                val updateCmd = "UPDATE `${activity.pedalName}` SET `setting`=? WHERE `_id` = ? ;"
                DBHelper.SETTING_DB.execSQL(updateCmd, arrayOf<Any>(gigJsonValue, stringId))
                activity.presetMap[tag] = Pair(stringId,gigJsonValue)
                RhinoToast.rhinoToast(activity, RToast.NORMAL, "Modified")
            }
            clickableFootSw(true)

        }
        // Returning false leaves the long press unconsumed, so the click listener still runs on
        // release; since this slot is already current that tap changes nothing, while a long press
        // on another switch just selects it.
        return@OnLongClickListener false
    }

    /**
     * Long-pressing a preset label swaps it for its editor, fills the editor with the current name
     * all selected and opens the keyboard; the editor's listeners are set again on each long
     * press, replacing the earlier ones.
     */
    private val viewLongListener = View.OnLongClickListener { v: View ->
        val tag = v.tag.toString().toInt()
        togglePresetViewEdit(tag)
        val tv:TextView =v as TextView
        val text = tv.text.toString()

        val viewId = activity.resources.getIdentifier("editor_$tag", "id", activity.packageName)
        val editorView = activity.findViewById<LinearLayout>(R.id.gigBoardPanel).findViewById<TextView>(viewId)
        editorView.text = text
        editorView.setSelectAllOnFocus(true)
        editorView.requestFocus()
        Utility.showKeyboard(activity)
        // Handle the ENTER key event
        editorView.setOnEditorActionListener { v2: TextView, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                // On Done, Next or Enter the typed name goes to the label, and also to the header
                // view when this slot is current.
                val editorText = v2.text.toString()
                tv.text = editorText
                if (tag == activity.seleQuickSw) {
                    activity.findViewById<TextView>(R.id.gigSettingView).text = editorText
                }
                // tag2 comes from the editor's own tag, which init set to the same slot number as
                // the label.
                val tag2 = v2.tag.toString().toInt()
                val stringId = activity.presetMap[tag2]?.first.toString()
                // A slot with no row yet ("-1") gets one holding the name and an empty setting.
                if (stringId == "-1") {
                    DBHelper.SETTING_DB.execSQL("INSERT INTO `${activity.pedalName}` (`order`, `name`, `setting`, `initial`) " +
                            "VALUES (?, ?, '', 'false');", arrayOf<Any>(tag2, editorText))
                    val c: Cursor = DBHelper.SETTING_DB.rawQuery(" SELECT * FROM `${activity.pedalName}` ORDER BY `_id` DESC LIMIT 1; ", null)
                    c.moveToFirst()
                    activity.presetMap[tag2] = Pair(c.getString(c.getColumnIndex("_id")), "")
                    c.close()
                } else DBHelper.SETTING_DB.execSQL("UPDATE `${activity.pedalName}` SET `name`=? WHERE `_id` = ? ;",
                    arrayOf<Any>(editorText, stringId))
                // Clearing focus fires the focus listener below, which swaps the label back in.
                v2.clearFocus()
                Utility.hideKeyboard(activity)
            }
            // Returning false lets the default editor action still run after the name is stored.
            false
        }

        // Hide editor and show the TextView when user leaves editor view
        editorView.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Losing focus by any route closes the editor, but only the Done, Next or Enter
                // path above stores the typed name.
                togglePresetViewEdit(tag)
            }
        }

        false
    }


    /**
     * Swaps one slot between its label and its editor and hides bottomExtra while editing; a label
     * that is INVISIBLE matches neither branch, so nothing changes.
     */
    private fun togglePresetViewEdit(swNum: Int) {
        val viewId = activity.resources.getIdentifier("preset_$swNum", "id", activity.packageName)
        val txView = activity.findViewById<LinearLayout>(R.id.gigBoardPanel).findViewById<TextView>(viewId)
        val editorViewId = activity.resources.getIdentifier("editor_$swNum", "id", activity.packageName)
        val editorView = activity.findViewById<LinearLayout>(R.id.gigBoardPanel).findViewById<TextView>(editorViewId)
        if (txView.visibility == View.GONE) {
            txView.visibility = View.VISIBLE
            editorView.visibility = View.GONE
            activity.findViewById<RelativeLayout>(R.id.bottomExtra).visibility = View.VISIBLE
        } else if (txView.visibility == View.VISIBLE) {
            txView.visibility = View.GONE
            editorView.visibility = View.VISIBLE
            activity.findViewById<RelativeLayout>(R.id.bottomExtra).visibility = View.GONE
        }

    }

    /**
     * Turns clicking on or off for every foot switch in the range at once.
     */
    private fun clickableFootSw(value: Boolean){
        for (i in activity.quickSwRange){
            val footSwId = activity.resources.getIdentifier("footSw_$i" ,"id" ,activity.packageName)
            val linearLayout = activity.findViewById<LinearLayout>(R.id.gigBoardPanel)
            val radioButton: RadioButton = linearLayout.findViewById(footSwId)
            radioButton.isClickable = value
        }
    }

    /**
     * Returns false after taking focus from the first focused editor, which closes it through its
     * focus listener; returns true when no editor had focus.
     */
    internal fun clearEditorFocus(): Boolean {
        for(i in activity.quickSwRange){
            val viewId = activity.resources.getIdentifier("editor_$i", "id", activity.packageName)
            val editorView = activity.findViewById<LinearLayout>(R.id.gigBoardPanel).findViewById<TextView>(viewId)
            if(editorView.isFocused){
                editorView.clearFocus()
                return false
            }
        }
        return true
    }



    /**
     * Kotlin runs property initializers and init blocks in textual order, so the listener
     * properties above already exist when they are attached here.
     */
    init {
        // Slot 1's switch is the default start, and any slot whose row has initial set to "true"
        // replaces it; the last such slot in the range wins.
        lateinit var initialButton: RadioButton
        for(i in activity.quickSwRange){
            val viewId = activity.resources.getIdentifier("preset_$i", "id", activity.packageName)
            val presetText = activity.findViewById<LinearLayout>(R.id.gigBoardPanel).findViewById<TextView>(viewId)
            presetText.tag = i
            presetText.setOnLongClickListener(viewLongListener)
            val editorId = activity.resources.getIdentifier("editor_$i", "id", activity.packageName)
            val presetEditor = activity.findViewById<LinearLayout>(R.id.gigBoardPanel).findViewById<TextView>(editorId)
            presetEditor.tag = i

            val footSwId = activity.resources.getIdentifier("footSw_$i" ,"id" ,activity.packageName)
            var footSw = activity.findViewById<LinearLayout>(R.id.gigBoardPanel).findViewById<RadioButton>(footSwId)
            footSw.tag = i

            footSw.setOnClickListener(buttonListener)
            footSw.setOnLongClickListener(buttonLongListener)
            if(i == 1){
                initialButton = footSw
            }
            // Rows are read from the gigboard table by order; an empty result marks the slot as
            // having no row, with id "-1" and an empty setting.
            val c: Cursor =DBHelper.SETTING_DB.rawQuery("SELECT * FROM `gigboard` WHERE `order` = $i LIMIT 1;",null)
            if(c.count > 0){
                c.moveToFirst()
                val id    = c.getString(c.getColumnIndex("_id"))
                val name  = c.getString(c.getColumnIndex("name"))
                val order = c.getInt(c.getColumnIndex("order"))
                val setting=c.getString(c.getColumnIndex("setting"))
                val initial= c.getString(c.getColumnIndex("initial"))
                if(initial == "true"){
                    initialButton = footSw
                }
                presetText.text = name
                // The map is keyed by the row's order column, which the query made equal to i.
                activity.presetMap[order] = Pair(id, setting)
            } else {
                presetText.text =activity.blank
                activity.presetMap[i] = Pair("-1","")
            }
            c.close()
        }
        // Clicking the starting switch runs the tap listener, which checks it, marks its label and
        // loads its setting.
        initialButton.performClick()
    }
}
