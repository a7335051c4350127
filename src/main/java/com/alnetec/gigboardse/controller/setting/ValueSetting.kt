/*
 * Keeps a popup that lists saved presets from one table of the settings database, and lets the
 * user save, overwrite, edit in place and delete them. The constructor opens the database into
 * DBHelper.SETTING_DB, reads the "gigboard" table and wires the popup's close, modify, edit and
 * delete buttons. showPresetList must run before those buttons are used, because it sets the
 * table, preset, id and code fields and creates the SettingAdapter that modify and delete refresh.
 * Buttons find the chosen row by scanning the shown list rows for a checked checkbox, whose tag
 * holds the row `_id`. In gig mode, modify and delete also update activity.presetMap and the
 * labels on the gig board.
 */
package com.alnetec.gigboardse.controller.setting

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alnetec.gigboardse.R
import com.alnetec.gigboardse.controller.MainActivity
import com.alnetec.gigboardse.controller.util.DBHelper
import com.alnetec.gigboardse.controller.util.RToast
import com.alnetec.gigboardse.controller.util.RhinoToast
import com.alnetec.gigboardse.controller.util.Utility

class ValueSetting(private val activity: MainActivity) {

    /**
     * Cursor the adapter reads from, ordered by `order` then `name`; showPresetList closes it and
     * opens a new one on each call.
     */
    internal lateinit var popCursor: Cursor
    /**
     * Table name placed inside backticks in every SQL string; it is "gigboard" until
     * showPresetList sets it.
     */
    private var popPedalName: String
    /**
     * `_id` passed to the adapter; on the save codes it becomes the id of the row just inserted,
     * or "" when reading it back throws a NullPointerException.
     */
    private lateinit var popDbId: String
    private lateinit var popValues: String
    /**
     * Stays -1 until showPresetList runs; it is checked against IntentCode constants to choose the
     * insert rule and whether gig board state is changed.
     */
    private var popCode: Int = -1
    private lateinit var popPresetName: String

    private lateinit var settingAdapter: SettingAdapter

    /**
     * The popup starts hidden and is shown later by showPresetList through popAnimate.
     */
    init {
        activity.findViewById<RelativeLayout>(R.id.settingPopup).visibility = View.GONE

        DBHelper.SETTING_DB = SQLiteDatabase.openDatabase(DBHelper.DB_PATH+DBHelper.DB_NAME,null,SQLiteDatabase.OPEN_READWRITE)
        popPedalName = "gigboard"
        // Opening a first cursor here makes sure popCursor is set, since showPresetList closes it
        // before replacing it; without this, that close would throw on a lateinit property.
        popCursor = DBHelper.SETTING_DB.rawQuery("SELECT * FROM `$popPedalName` ORDER BY `order`, `name`;", null)
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = RecyclerView.VERTICAL
        activity.findViewById<RecyclerView>(R.id.valueSettingList).layoutManager = layoutManager

        //presetList popup closing button
        activity.findViewById<ImageButton>(R.id.poupRemove).setOnClickListener {
            activity.popAnimate.hidePopup(activity.findViewById(R.id.settingPopup))
        }
        //presetList modify, edit, delete selected list item
        activity.findViewById<ImageButton>(R.id.popupModi).setOnClickListener{
            // The row `_id` comes from the checkbox tag and the shown name comes from
            // presetNameText of the same row.
            if (getSeleList() == null) RhinoToast.rhinoToast(activity, RToast.WARNING, "Select preset first.")
            else {
                modifyDialog((getSeleList()!!.findViewById<CheckBox>(R.id.seleCheckbox).tag.toString()),
                    getSeleList()!!.findViewById<TextView>(R.id.presetNameText).text.toString())
            }
        }
        // Editing switches the chosen row to its EditText views and puts the focus and the soft
        // keyboard on setEditText.
        activity.findViewById<ImageButton>(R.id.popupEdit).setOnClickListener{
            if (getSeleList() == null) RhinoToast.rhinoToast(activity, RToast.WARNING, "Select preset first.")
            else {
                val seleList: LinearLayout? =
                    getSeleList()
                //draw listView to statue just simply select
                for (x in 0 until activity.findViewById<RecyclerView>(R.id.valueSettingList).childCount) {
                    val anyList: LinearLayout = (activity.findViewById<RecyclerView>(R.id.valueSettingList)
                        .getChildAt(x)) as LinearLayout
                    anyList.findViewById<TextView>(R.id.presetNameText).visibility = View.VISIBLE
                    anyList.findViewById<TextView>(R.id.settingNameText).visibility = View.VISIBLE
                    anyList.findViewById<EditText>(R.id.setEditText).visibility = View.GONE
                    anyList.findViewById<EditText>(R.id.presetEditText).visibility = View.GONE
                }
                //draw chosen item as editing statue
                seleList!!.findViewById<TextView>(R.id.presetNameText).visibility = View.GONE
                seleList.findViewById<TextView>(R.id.settingNameText).visibility = View.GONE
                val tempEdit = seleList.findViewById<EditText>(R.id.setEditText)
                tempEdit.visibility = View.VISIBLE
                seleList.findViewById<EditText>(R.id.presetEditText).visibility = View.VISIBLE
                tempEdit.requestFocus()
                Utility.showKeyboard(activity)
            }
        }
        activity.findViewById<ImageButton>(R.id.popupDelete).setOnClickListener{
            if (getSeleList() == null) RhinoToast.rhinoToast(activity, RToast.WARNING, "Select preset first.")
            else {
                deleteDialog((getSeleList()!!.findViewById<CheckBox>(R.id.seleCheckbox).tag.toString()),
                    getSeleList()!!.findViewById<TextView>(R.id.presetNameText).text.toString())
            }
        }
    }

    /**
     * The values are stored in fields so the dialogs and button handlers can use them later, after
     * this call has returned.
     */
    fun showPresetList(pedalName: String,presetName: String,dbId: String,curValues: String,intentCode: Int) {
        popPedalName = pedalName
        popPresetName = presetName
        popDbId = dbId
        popValues = curValues
        popCode = intentCode
        activity.findViewById<TextView>(R.id.popupNameView).text = popPedalName
        //codes 1 and 11 insert the current values as a new preset
        if (popCode == IntentCode.GIG_SAVE_CODE) {
            //try insert
            try {
                // The slot index activity.seleQuickSw is used as `order`, and the values are bound
                // as a parameter, not spliced into the SQL text.
                DBHelper.SETTING_DB.execSQL(
                   "INSERT INTO `" + popPedalName + "` (`order`, `name`, `setting`, `initial`) VALUES (" +
                           "${activity.seleQuickSw}, " +
                           "'new', ?, 'false');", arrayOf<Any>(popValues))
                // The row with the largest `_id` is taken as the row just inserted.
                val checker = DBHelper.SETTING_DB.rawQuery(
                    " SELECT * FROM `" + popPedalName + "` ORDER BY `_id` DESC LIMIT 1; ", null
                )
                checker.moveToFirst()
                popDbId = checker.getString(checker.getColumnIndex("_id"))
                checker.close()
            } catch (e: NullPointerException) {
                e.printStackTrace()
                popDbId = ""
            }
        } else if (popCode == IntentCode.PEDAL_SAVE_CODE){
            try {
                val tempOrderCursor = DBHelper.SETTING_DB.rawQuery(
                    " SELECT * FROM `" + popPedalName + "` ORDER BY `order` ASC; ", null
                )
                // The new row's order is one past the current largest: orders 1, 2, 5 give 6, and
                // an empty table gives 1. moveToLast on an ascending sort reads the largest value.
                val numOrder: Int = if (tempOrderCursor.count == 0) 1
                else {
                    tempOrderCursor.moveToLast()
                    tempOrderCursor.getInt(tempOrderCursor.getColumnIndex("order")) + 1
                }
                tempOrderCursor.close()
                DBHelper.SETTING_DB.execSQL(
                    "INSERT INTO `" + popPedalName + "` (`order`, `name`, `setting`, `initial`) VALUES (" +
                            "$numOrder, " +
                            "'new', ?, 'false');", arrayOf<Any>(popValues))
                val checker = DBHelper.SETTING_DB.rawQuery(
                    " SELECT * FROM `" + popPedalName + "` ORDER BY `_id` DESC LIMIT 1; ", null
                )
                checker.moveToFirst()
                popDbId = checker.getString(checker.getColumnIndex("_id"))
                checker.close()
            } catch (e: NullPointerException) {
                e.printStackTrace()
                popDbId = ""
            }
        }
        // The old cursor is closed before it is replaced, so each call leaves no open cursor
        // behind.
        popCursor.close()
        try {
            popCursor = DBHelper.SETTING_DB.rawQuery(
                "SELECT * FROM `" + popPedalName + "` ORDER BY `order`, `name`;",
                null
            )
        } catch (e: SQLiteException) {
            e.printStackTrace()
            DBHelper.SETTING_DB = SQLiteDatabase.openDatabase(DBHelper.DB_PATH+DBHelper.DB_NAME,null,SQLiteDatabase.OPEN_READWRITE)
            popCursor = DBHelper.SETTING_DB.rawQuery(
                "SELECT * FROM `" + popPedalName + "` ORDER BY `order`, `name`;",
                null
            )
        }
        // Each call builds a new adapter from the new cursor, so the list shows any row inserted
        // above.
        settingAdapter = SettingAdapter(activity,popCursor,popPedalName, popPresetName, popDbId, popCode)

        activity.findViewById<RecyclerView>(R.id.valueSettingList).adapter = settingAdapter

        activity.popAnimate.togglePopupLayout(activity.findViewById(R.id.settingPopup))
    }

    //return the checked list item, if any
    private fun getSeleList(): LinearLayout? {
        for (i in 0 until activity.findViewById<RecyclerView>(R.id.valueSettingList).childCount) {
            val tempList = activity.findViewById<RecyclerView>(R.id.valueSettingList)
                .getChildAt(i)
            val tempCheck = tempList.findViewById<CheckBox>(R.id.seleCheckbox)
            if (tempCheck.isChecked) {
                return tempList as LinearLayout
            }
        }
        return null
    }

    /**
     * Asks for confirmation, then overwrites the `setting` column of row dbId with the current
     * values.
     */
    private fun modifyDialog(dbId: String, presetName: String) {
        val msg = "Modify [" + presetName + "] with current values?"
        val builder= AlertDialog.Builder(activity)
        builder.setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("Ok"){dialog, id ->
                // The values are read again on confirm, so changes made while the popup was open
                // are saved too.
                val tempValues = if (popCode == IntentCode.GIG_VIEW_CODE || popCode == IntentCode.GIG_SAVE_CODE)
                        activity.gigJson.getGigJsonValue()
                    else activity.getPedalFromLayout(popPedalName)?.getJsonValue() ?: popValues
                DBHelper.SETTING_DB.execSQL(
                    "UPDATE `" + popPedalName + "` SET `setting`=? " +
                            "WHERE `_id` = ? ;", arrayOf<Any>(tempValues, dbId)
                )
                RhinoToast.rhinoToast(activity, RToast.NORMAL, "Modified.")
                // The adapter refreshes the list so the change shows at once.
                settingAdapter.updateList()
                if (popCode == IntentCode.GIG_VIEW_CODE || popCode == IntentCode.GIG_SAVE_CODE) {
                    // Each quick switch slot that holds this preset gets the new values and its
                    // label is set. Slot 3, for example, looks up the view id named "preset_3"
                    // inside gigBoardPanel.
                    activity.quickSwRange.forEach { n->
                        if (activity.presetMap[n]?.first.toString() == dbId) {
                            activity.presetMap[n] = Pair(dbId, tempValues)
                            val tempPresetId = "preset_" + n
                            val resId = activity.resources.getIdentifier(tempPresetId, "id", activity.packageName)
                            activity.findViewById<LinearLayout>(R.id.gigBoardPanel)
                                .findViewById<TextView>(resId).text = presetName
                        }
                    }
                }
            }
            .setNegativeButton("Cancle") {dialog, id -> dialog.cancel()}
        val boxDialog = builder.create()
        boxDialog.show()
    }

    /**
     * Asks for confirmation, then deletes row dbId from the current table.
     */
    private fun deleteDialog(dbId: String, name: String) {
        val delMsg = "Delete [$name]?"
        val builder= AlertDialog.Builder(activity)
        builder.setMessage(delMsg)
            .setCancelable(false)
            .setPositiveButton("Ok"){dialog, id ->
                DBHelper.SETTING_DB.execSQL(
                    " DELETE FROM `$popPedalName` " +
                            "WHERE `_id` = ? ; ", arrayOf<Any>(dbId)
                )
                RhinoToast.rhinoToast(activity, RToast.NORMAL, "Deleted.")
                // The adapter refreshes the list so the deleted row disappears.
                settingAdapter.updateList()
                if (popCode == IntentCode.GIG_VIEW_CODE || popCode == IntentCode.GIG_SAVE_CODE) {
                    activity.quickSwRange.forEach { n->
                        if (activity.presetMap[n]?.first.toString() == dbId) {
                            // A slot whose preset was deleted is reset to id "-1" with empty
                            // values, and its label is set to activity.blank.
                            activity.presetMap[n] = Pair("-1","")
                            val tempPresetId =
                                "preset_$n"
                            val resId = activity.resources.getIdentifier(
                                tempPresetId,
                                "id",
                                activity.packageName
                            )
                            activity.findViewById<LinearLayout>(R.id.gigBoardPanel)
                                .findViewById<TextView>(resId).text = activity.blank
                            // If the emptied slot is the one now selected, the pedals shown on the
                            // board are cleared as well.
                            if (n == activity.seleQuickSw) {
                                activity.gigJson.clearPedalsOnBoard()
                            }
                        }
                    }
                }
            }
            .setNegativeButton("Cancle") {dialog, id -> dialog.cancel()}
        val boxDialog = builder.create()
        boxDialog.show()
    }

}
