/*
 * Wires up the gig panel. Tapping the panel clears the board selection. The header shows the
 * pedal's display name in its color. Two controls open the preset list with a JSON snapshot of the
 * board, one to view and one to save. Two more buttons collapse or expand knobs, for the gig
 * itself and for every pedal on the board. Selection is shared with Collector through
 * MainActivity.SELECTED_LAYOUT_NUM and the foregrounds of board slots.
 */
package com.alnetec.gigboardse.controller

import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.alnetec.gigboardse.R
import com.alnetec.gigboardse.controller.pedal.PedalHandler
import com.alnetec.gigboardse.controller.setting.IntentCode

class GigInfors(activity: MainActivity) {
    init {
        // Deselecting means both resetting the static to -1 and stripping every slot's foreground,
        // because checkSeleLayoutNum treats any non-null foreground as a selection.
        activity.findViewById<LinearLayout>(R.id.gigBoardPanel).setOnClickListener { _ ->
            MainActivity.SELECTED_LAYOUT_NUM = -1 // none-selected
            for (i in 0 until  activity.findViewById<LinearLayout>(R.id.pedalBoard).childCount) {
                activity.findViewById<LinearLayout>(R.id.pedalBoard).getChildAt(i).foreground = null
            }
        }
        activity.findViewById<TextView>(R.id.pedalNameView).setTextColor(PedalHandler.pedalNameToColor(activity.pedalName))
        activity.findViewById<TextView>(R.id.pedalNameView).text = activity.displayName
        activity.findViewById<TextView>(R.id.gigSettingView).setOnClickListener { _ ->
            val presetListFile = activity.presetMap[activity.seleQuickSw]?.first.toString()
            // A snapshot of all visible board pedals, built by GigJson.
            val value = activity.gigJson.getGigJsonValue()
            activity.valueSetting.showPresetList(activity.pedalName, "", presetListFile, value, IntentCode.GIG_VIEW_CODE)
        }
        activity.findViewById<ImageButton>(R.id.gigSave).setOnClickListener { _ ->
            val presetListFile = activity.presetMap[activity.seleQuickSw]?.first.toString()
            val value = activity.gigJson.getGigJsonValue()
            // Same call as gigSettingView except for the last argument, the save code.
            activity.valueSetting.showPresetList(activity.pedalName, "", presetListFile, value, IntentCode.GIG_SAVE_CODE)
        }
        activity.findViewById<ImageButton>(R.id.gigMiniBtn).setOnClickListener { btn->
            if(activity.gigFullsize){ // true means now show
                activity.gigFullsize = false
                // The button is disabled before the knob animation starts and is handed to that
                // animation.
                btn.isClickable = false
                activity.gigAnimate.hideKnob(btn)
            } else {
                activity.gigFullsize = true
                btn.isClickable = false
                activity.gigAnimate.showKnob(btn)
            }
        }
        activity.findViewById<ImageButton>(R.id.gigMiniAllBtn).setOnClickListener { btn ->
            activity.gigFullsizeAll = !activity.gigFullsizeAll
            for(i in 0 until activity.findViewById<LinearLayout>(R.id.pedalBoard).childCount) {
                val temp = activity.findViewById<LinearLayout>(R.id.pedalBoard).getChildAt(i)
                // Non-LinearLayout children are skipped. Each slot's tag is the pedal name used
                // for lookup.
                if(temp is LinearLayout) {
                    val pedal = activity.getPedalFromLayout(temp.tag.toString())
                    if(pedal != null) {
                        if (activity.gigFullsizeAll) {
                            // Expanding skips pedals already at full size. Collapsing applies to
                            // every pedal whatever its state.
                            if (!pedal.isFullSize) {
                                pedal.isFullSize = true
                                btn.isClickable = false
                                pedal.animate.showKnob(btn)
                            }
                        } else {
                            pedal.isFullSize = false
                            btn.isClickable = false
                            pedal.animate.hideKnob(btn)
                        }
                    }
                }
            }
            // The icon reflects the new state: full_close when expanded, full_open when collapsed.
            if(activity.gigFullsizeAll){
                activity.findViewById<ImageButton>(R.id.gigMiniAllBtn).setImageResource(R.drawable.full_close)
            }else {
                activity.findViewById<ImageButton>(R.id.gigMiniAllBtn).setImageResource(R.drawable.full_open)
            }
        }
    }
}
