/*
 * Shows the rows of one pedal's preset table from the shared settings database in a RecyclerView,
 * with one selectable checkbox per row, inline order and name editors, and an "initial" toggle.
 * Edits go straight to the table named by pedalName, and updateList then re-queries it and swaps
 * in the new cursor. Tapping a name applies that preset, chosen by intentCode, either to a
 * numbered slot on the activity's gig board or to the named pedal, and then hides the settings
 * popup. currentId is shared by binding and the checkbox listeners to track the selected row. In
 * the two save modes, the first bind of that row opens it for editing.
 */
package com.alnetec.gigboardse.controller.setting

import android.database.Cursor
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alnetec.gigboardse.R
import com.alnetec.gigboardse.controller.MainActivity
import com.alnetec.gigboardse.controller.util.DBHelper
import com.alnetec.gigboardse.controller.util.Utility

class SettingAdapter(
    private val activity: MainActivity,
    private var mCursor: Cursor,
    private var pedalName:String,
    private val presetName:String,
    private var currentId: String,
    private val intentCode:Int
) : RecyclerView.Adapter<SettingAdapter.ViewHolder>() {

    /**
     * Set in onCreateViewHolder, so it exists before any checkbox listener can run; the listeners
     * use it to reach the rows that are currently attached.
     */
    private lateinit var parentView:RecyclerView
    /**
     * One-shot flag, so that edit mode opens on the current row only once per adapter, not on
     * every rebind after updateList.
     */
    private var isFirst =true

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkBox:CheckBox = itemView.findViewById(R.id.seleCheckbox)
        val initialBtn:CheckBox = itemView.findViewById(R.id.initialBtn)

        val orderTv:TextView = itemView.findViewById(R.id.settingNameText)
        val nameTv:TextView = itemView.findViewById(R.id.presetNameText)

        val orderEt:EditText = itemView.findViewById(R.id.setEditText)
        val nameEt:EditText = itemView.findViewById(R.id.presetEditText)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_setting, parent, false)
        parentView= parent as RecyclerView
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        mCursor.moveToPosition(position)
        val id =  mCursor.getString(mCursor.getColumnIndex("_id"))
        val order = mCursor.getString(mCursor.getColumnIndex("order"))
        val name = mCursor.getString(mCursor.getColumnIndex("name"))
        val initial = mCursor.getString(mCursor.getColumnIndex("initial"))
        val setting = mCursor.getString(mCursor.getColumnIndex("setting"))
        holder.checkBox.tag= id
        // In both gig modes and in pedal-save mode, the checkbox follows currentId. In pedal-view
        // mode it follows the row whose name equals presetName, and currentId is taken from the
        // most recently bound row that matches.
        if(intentCode == IntentCode.GIG_VIEW_CODE || intentCode == IntentCode.GIG_SAVE_CODE || intentCode == IntentCode.PEDAL_SAVE_CODE){
            if(id == currentId){
                holder.checkBox.isChecked= true
            }else{
                holder.checkBox.isChecked= false
            }
        }
        else if(intentCode == IntentCode.PEDAL_VIEW_CODE){
            if(name == presetName){
                holder.checkBox.isChecked= true
                currentId= id
            }else{
                 holder.checkBox.isChecked= false
            }
        }
        // Checking a box first clears every attached row's box, then re-checks this one, so at
        // most one visible box stays checked; unchecking changes nothing. The tag was set above,
        // so currentId gets this row's _id.
        holder.checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked){
                for(i in 0 until parentView.childCount){
                    // Each attached child is cast to LinearLayout, the root type the list_setting
                    // rows are expected to have.
                    val holderMyView:LinearLayout = parentView.getChildAt(i) as LinearLayout
                    val holderCheckBox:CheckBox = holderMyView.findViewById(R.id.seleCheckbox)
                    holderCheckBox.isChecked= false
                }
                buttonView.isChecked=true
                currentId = buttonView.tag.toString()
            }
        }

        holder.orderTv.text=order
        holder.orderEt.setText(order)
        // Done, Next or Enter saves the typed order for this row with bound parameters. Focus then
        // moves to the name editor in every case, and returning false leaves the key's default
        // handling in place.
        holder.orderEt.setOnEditorActionListener { v, actionId, event ->
            if(actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_NEXT
                || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER))
            {
                val newOrder = v.text.toString()
                // order is backtick-quoted because it is an SQL keyword, and the table name comes
                // from pedalName.
                DBHelper.SETTING_DB.execSQL("UPDATE `$pedalName` SET `order`=? WHERE `_id` = ? ;", arrayOf<Any?>(newOrder, id))
            }
            holder.nameEt.requestFocus()
            false
        }

        holder.nameTv.text=name
        holder.nameTv.setOnClickListener{
            when(intentCode){
                IntentCode.GIG_VIEW_CODE -> applyGigPreset(name, setting, id, order)
                IntentCode.PEDAL_VIEW_CODE -> applyPedalPreset(pedalName, name, setting)
                IntentCode.GIG_SAVE_CODE -> applyGigPreset(name, setting, id, order)
                IntentCode.PEDAL_SAVE_CODE -> applyPedalPreset(pedalName, name, setting)
            }
        }

        holder.nameEt.setText(name)
        // The name is saved the same way; the list is then always reloaded and the keyboard
        // hidden. isFirst is already false by then, so the rebound rows show plain text again.
        holder.nameEt.setOnEditorActionListener { v, actionId, event ->
            if(actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_NEXT
                || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER))
            {
                val newName = v.text.toString()
                DBHelper.SETTING_DB.execSQL("UPDATE `$pedalName` SET `name`=? WHERE `_id` = ? ;", arrayOf<Any?>(newName, id))
            }
            updateList()
            Utility.hideKeyboard(activity)
            false
        }

        // the initial column stores "true" or "false"
        holder. initialBtn.isChecked = initial == "true"
        // After the click, a checked button clears the flag on every row and then sets it on this
        // row alone, so at most one row is initial. An unchecked button just clears the flag on
        // all rows.
        holder.initialBtn.setOnClickListener{
            if(holder.initialBtn.isChecked){
                DBHelper.SETTING_DB.execSQL("UPDATE `$pedalName` SET `initial`= 'false';")
                DBHelper.SETTING_DB.execSQL("UPDATE `$pedalName` SET `initial`= 'true' WHERE `_id` = '$id' ;")
            }else{
                DBHelper.SETTING_DB.execSQL("UPDATE `$pedalName` SET `initial`= 'false';")
            }
            updateList()
        }

        // Only in save modes, and only the first time the current row is bound, its text views are
        // swapped for editors with the order field focused and selected.
        if(id == currentId && isFirst && (intentCode == IntentCode.GIG_SAVE_CODE
                    || intentCode == IntentCode.PEDAL_SAVE_CODE) ){
            isFirst = false

            holder.checkBox.isChecked=true
            holder.orderTv.visibility= View.GONE
            holder.orderEt.visibility= View.VISIBLE
            holder.nameTv.visibility= View.GONE
            holder.nameEt.visibility= View.VISIBLE

            holder.orderEt.setSelectAllOnFocus(true)
            holder.orderEt.requestFocus()
            Utility.showKeyboard(activity)
        }
        else{
            // Rebinding a recycled holder must restore the text views, or a reused edit-mode row
            // would keep showing editors.
            holder.orderTv.visibility= View.VISIBLE
            holder.orderEt.visibility= View.GONE
            holder.nameTv.visibility= View.VISIBLE
            holder.nameEt.visibility= View.GONE
        }
    }

    override fun getItemCount() = mCursor.count

    // Reloads the presets of the pedal from the database and refreshes the list
    fun updateList(){
        val query = " SELECT * FROM `$pedalName` ORDER BY `order`, `name`; "
        val cursor = DBHelper.SETTING_DB.rawQuery(query, null)
        // The old cursor is closed before it is replaced; notifyDataSetChanged then rebinds every
        // row from the new cursor.
        mCursor.close()
        mCursor = cursor
        notifyDataSetChanged()
    }

    /**
     * The row's order picks the gig-board slot. For example, order "3" looks up the ids preset_3,
     * editor_3 and footSw_3 inside gigBoardPanel, tags all three views with 3, shows the preset
     * name in both text views and stores currentId paired with the settings string under
     * presetMap[3].
     */
    private fun applyGigPreset(settingName: String, curValues: String, currentId: String, gigOrder:String) {
        // A non-numeric order, or one with no slot, leaves the gig board unchanged and the popup
        // open.
        if (!Utility.isNumeric(gigOrder)) {
            return
        }
        val orderInt = gigOrder.toInt()
        //PRESET NAME
        val presetID = "preset_$orderInt"
        val presetResID =
            activity.resources.getIdentifier(presetID, "id", activity.packageName)
        val presetTV: TextView = activity.findViewById<LinearLayout>(R.id.gigBoardPanel)
            .findViewById(presetResID) ?: return
        // The tag carries the slot number on each of the slot's three views.
        presetTV.tag = orderInt

        //EDITOR NAME
        val editorID = "editor_$orderInt"
        val editorResID =
            activity.resources.getIdentifier(editorID, "id", activity.packageName)
        val editorTV: TextView = activity.findViewById<LinearLayout>(R.id.gigBoardPanel)
            .findViewById(editorResID)
        editorTV.tag = orderInt
        //FOOTSWITCH
        val footSwID = "footSw_$orderInt"
        val footSwResID =
            activity.resources.getIdentifier(footSwID, "id", activity.packageName)
        val footSwRB: RadioButton = activity.findViewById<LinearLayout>(R.id.gigBoardPanel)
            .findViewById(footSwResID)
        footSwRB.tag = orderInt
        //REFRESH SMALL GIG BOARD
        presetTV.text=settingName
        editorTV.text=settingName
        activity.presetMap[orderInt] = currentId to curValues

        // seleQuickSw is reset to 0 before the foot switch is clicked programmatically, so that
        // the switch's own click handling runs for this slot.
        activity.seleQuickSw = 0
        footSwRB.performClick()
        activity.popAnimate.hidePopup( activity.findViewById<RelativeLayout>(R.id.settingPopup) )
    }


    /**
     * Loads the settings string into the pedal found by name and shows the preset name on its
     * label. If no pedal is found, only the popup is hidden.
     */
    private fun applyPedalPreset(pedalName: String, settingName: String, curValues:String) {
        val pedal =
            activity.getPedalFromLayout(
                pedalName
            )
        pedal?.setJsonValue(curValues)
        pedal?.settingView?.text = settingName

        activity.popAnimate.hidePopup( activity.findViewById<RelativeLayout>(R.id.settingPopup) )
    }


}
