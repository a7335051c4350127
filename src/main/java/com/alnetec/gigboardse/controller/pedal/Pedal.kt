/*
 * Builds one effect pedal's view on the board and wires its controls. The constructor inflates a
 * shared case layout and a content layout looked up by the pedal name, registers the pedal with
 * the activity, inserts the case at the requested position, then attaches the click, drag, bypass,
 * preset and remove handlers. Subclasses supply the pedal-specific parts, such as settings as a
 * JSON string and reactions to the bypass switch, and call applyControlValues to load the starting
 * preset.
 */
package com.alnetec.gigboardse.controller.pedal

import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.database.Cursor
import android.os.Build
import android.view.DragEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ToggleButton

import com.alnetec.gigboardse.R
import com.alnetec.gigboardse.controller.MainActivity
import com.alnetec.gigboardse.controller.setting.IntentCode
import com.alnetec.gigboardse.controller.util.DBHelper
import com.alnetec.gigboardse.controller.view.Animate

abstract class Pedal<T>(mContext: Context, pedalBoard: LinearLayout, pedalName: String, layoutOrder: Int, fromQuickSw: Boolean) {

    protected val mContext: Context
    private val pedalBoard: LinearLayout
    internal val pedalName: String
    private val layoutOrder: Int
    private val fromQuickSw: Boolean
    val activity: MainActivity
    private val displayName: String

    internal val slotLayout: LinearLayout
    private val pedalRes : Int
    private val contentLayout: LinearLayout

    private val pedalNameView: TextView
    internal val bypassSwitch: ToggleButton
    internal val settingView: TextView
    private val addBtn: ImageButton
    private val miniBtn: ImageButton
    private val removeBtn: ImageButton
    /**
     * True while the knob content is shown; miniBtn flips it, and a pedal built from the quick
     * switch starts with it false.
     */
    internal var isFullSize: Boolean
    internal val animate : Animate


    /**
     * Assigned only when initiatePedal reads a row, so reading it before then, or on a
     * quick-switch pedal, throws UninitializedPropertyAccessException.
     */
    lateinit var settingValues: String

    init {
        this.mContext = mContext
        this.pedalBoard = pedalBoard
        this.pedalName = pedalName
        this.layoutOrder = layoutOrder
        this.fromQuickSw = fromQuickSw
        // Throws ClassCastException unless the context is a MainActivity.
        this.activity = mContext as MainActivity
        this.displayName = PedalHandler.toDisplayName(pedalName)
        this.slotLayout = activity.layoutInflater.inflate(R.layout.pedal_case, pedalBoard, false) as LinearLayout
        // getIdentifier returns 0 when no layout has this name, so pedalName must match a layout
        // resource name.
        this.pedalRes = activity.resources.getIdentifier(pedalName, "layout", activity.packageName)
        this.contentLayout = activity.layoutInflater.inflate(pedalRes , slotLayout, false) as LinearLayout
        this.pedalNameView = slotLayout.findViewById(R.id.pedalNameView)
        this.bypassSwitch = slotLayout.findViewById(R.id.bypassSwitch)
        this.settingView = slotLayout.findViewById(R.id.settingView)
        this.addBtn = slotLayout.findViewById(R.id.addBtn)
        this.miniBtn = slotLayout.findViewById(R.id.miniBtn)
        this.removeBtn = slotLayout.findViewById(R.id.removeBtn)
        this.isFullSize = true
        this.animate = Animate(slotLayout, contentLayout)
        activity.onBoard(PedalHandler.pedalNameToNum(pedalName), layoutOrder)

        // getLayout runs first so the case is on the board and tagged before any listener can read
        // its index or tag.
        getLayout()
        setupPedalInfors()

    }


    private fun setupPedalInfors() {
        val drawable = activity.resources.getDrawable(R.drawable.back_selected, null)
        // A tap stores this case's board index in the static selection, clears every child's
        // highlight, and highlights only this one.
        slotLayout.setOnClickListener { view ->
            MainActivity.SELECTED_LAYOUT_NUM = pedalBoard.indexOfChild(view)
            for (i in 0 until pedalBoard.childCount) {
                pedalBoard.getChildAt(i).foreground = null
            }
            view.foreground = drawable
        }

        // A long press selects the same way and then starts a drag; returning true consumes the
        // press.
        slotLayout.setOnLongClickListener { view ->
            MainActivity.SELECTED_LAYOUT_NUM = pedalBoard.indexOfChild(view)
            for (i in 0 until pedalBoard.childCount) {
                pedalBoard.getChildAt(i).foreground = null
            }
            view.foreground = drawable
            val data = ClipData.newPlainText("", "")
            val shadowBuilder = View.DragShadowBuilder(slotLayout)
            // startDragAndDrop needs API 24; older versions use startDrag with the same arguments.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.startDragAndDrop(data, shadowBuilder, view, 0)
            } else {
                view.startDrag(data, shadowBuilder, view, 0)
            }
            true
        }

        // The dragged case is found by the stored selection index, not the event. Example: on
        // [A,B,C], dropping A (0) onto C gives newPosition 2; removing A leaves [B,C], inserting
        // at 2 gives [B,C,A], and the selection becomes 2.
        slotLayout.setOnDragListener { view, event ->
            if (event.action == DragEvent.ACTION_DROP) {
                val draggedLayout = pedalBoard.getChildAt(MainActivity.SELECTED_LAYOUT_NUM)
                if (draggedLayout is LinearLayout) {
                    val newPosition = pedalBoard.indexOfChild(slotLayout)
                    if (MainActivity.SELECTED_LAYOUT_NUM != newPosition) {
                        pedalBoard.removeView(draggedLayout)
                        pedalBoard.addView(draggedLayout, newPosition)
                        MainActivity.SELECTED_LAYOUT_NUM = newPosition
                        // The activity's pedal-number list is rebuilt in board order, so every
                        // child's tag must be a PEDALS name, or valueOf throws.
                        activity.clearVector()
                        for (j in 0 until pedalBoard.childCount) {
                            val tag = pedalBoard.getChildAt(j).tag.toString()
                            activity.addVector(PedalHandler.pedalNameToNum(tag))
                        }
                    }
                }
            }
            true
        }
        pedalNameView.setTextColor(PedalHandler.pedalNameToColor(pedalName))
        pedalNameView.text = displayName

        // Each bypass change passes the new state to the subclass's indicator and enable methods.
        bypassSwitch.setOnCheckedChangeListener { button, pedalState ->
            toggleSwitchIndi(pedalState)
            enable(pedalState)

        }

        // Opens the preset list with the shown preset name and the current JSON; addBtn below uses
        // the save code with an empty preset name.
        settingView.setOnClickListener { view ->
            val currentPreset = settingView.text.toString()
            val currentJson = getJsonValue()

            activity.valueSetting.showPresetList(pedalName, currentPreset, "", currentJson, IntentCode.PEDAL_VIEW_CODE)
        }

        addBtn.setOnClickListener { view ->
            val currentJson = getJsonValue()
            activity.valueSetting.showPresetList(pedalName, "", "", currentJson, IntentCode.PEDAL_SAVE_CODE)
        }

        miniBtn.setOnClickListener { view ->
            if (isFullSize) {
                isFullSize = false
                animate.hideKnob(view)
            } else {
                isFullSize = true
                animate.showKnob(view)
            }
        }

        removeBtn.setOnClickListener { view -> removeDialog() }
    }

    private fun getLayout() {
        slotLayout.addView(contentLayout)
        // If layoutOrder is past the child count, the insert throws and the case is appended at
        // the end instead.
        try {
            pedalBoard.addView(slotLayout, layoutOrder)
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
            pedalBoard.addView(slotLayout)
        }
        slotLayout.tag = pedalName
        // The background drawable is named back_ plus the pedal name.
        val backgroundRes = activity.resources.getIdentifier("back_$pedalName", "drawable", activity.packageName)
        slotLayout.setBackgroundResource(backgroundRes)
    }

    /**
     * A quick-switch pedal starts collapsed with no database read; otherwise the starting preset
     * is loaded and then shown.
     */
    protected fun applyControlValues() {
        if (fromQuickSw) {
            isFullSize = false
            contentLayout.visibility = View.GONE
        } else {
            initiatePedal(pedalName)
            animate.showPedal(miniBtn)
        }

    }


    private fun initiatePedal(layoutName: String) {
        try {
            // The table is named after the layout; the first choice is a row whose initial column
            // holds the text 'true'.
            var cur: Cursor = DBHelper.SETTING_DB.rawQuery(" SELECT * FROM `$layoutName` WHERE `initial` = 'true' LIMIT 1 ; ", null)
            if (cur.count == 0) {
                cur.close()
                // With no such row, the row with the lowest order is used.
                cur = DBHelper.SETTING_DB.rawQuery(" SELECT * FROM `$layoutName` ORDER BY `order` LIMIT 1 ; ", null)
            }
            if (cur.count > 0) {
                try {
                    cur.moveToFirst()
                    // The tag keeps the row id and the text shows the preset name.
                    settingView.tag = cur.getString(cur.getColumnIndex("_id"))
                    settingView.text = cur.getString(cur.getColumnIndex("name"))
                    settingValues = cur.getString(cur.getColumnIndex("setting"))
                    setJsonValue(settingValues)

                } catch (e: Exception) {
                    // Any failure reading or applying the row checks the bypass switch, which
                    // fires its listener with true if the state changes.
                    bypassSwitch.isChecked = true
                }

            } else {
                bypassSwitch.isChecked = true
            }

            cur.close()
        } catch (e: Exception) {
            bypassSwitch.isChecked = true
            e.printStackTrace()
        }

    }

    /**
     * Does nothing here; subclasses that follow tempo override it.
     */
    open fun updateBPM(updatedBpm:Int) {

    }

    fun offBoard(layoutName: String, orderNum: Int) {
        activity.offBoard(PedalHandler.pedalNameToNum(layoutName), orderNum)
    }

    private fun removeDialog() {
        val text = "Remove $pedalName?"
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(text).setCancelable(false)
                .setPositiveButton("Ok") { dialog, id ->
                    bypassSwitch.isChecked = false
                    // Removal happens by clicking the activity's button whose id is the tag plus
                    // "_btn"; the switch is unchecked first.
                    val name = slotLayout.tag.toString()
                    val btnID = activity.resources.getIdentifier("${name}_btn", "id", activity.packageName)
                    activity.findViewById<Button>(btnID).performClick()

                }
                .setNegativeButton("Cancle") { dialog, id -> dialog.cancel() }
        val builderSet = builder.create()
        builderSet.show()

    }

    abstract fun setupListener()

    /**
     * getJsonValue and setJsonValue exchange the same settings string that is stored in the
     * database's setting column.
     */
    abstract fun getJsonValue(): String

    abstract fun setJsonValue(setting: String)

    abstract fun toggleSwitchIndi(value: Boolean)

    abstract fun enable(value: Boolean)


}
