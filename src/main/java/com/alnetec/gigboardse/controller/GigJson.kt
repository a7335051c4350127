/*
 * Converts the board to and from a JSON object keyed by pedal name. Each value holds that pedal's
 * settings plus a "preset" label. setGigJsonValue stops the board, clears it, rebuilds pedals in
 * key order 120 ms later, then restarts the board. getGigJsonValue walks visible slots in board
 * order. clearPedalsOnBoard delays each removal by 60 ms, so loading waits longer than clearing
 * before adding new pedals.
 */
package com.alnetec.gigboardse.controller

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout

import com.alnetec.gigboardse.R

import org.json.JSONException
import org.json.JSONObject

class GigJson(private val activity: MainActivity) {
    fun setGigJsonValue(setting: String) {
        activity.gigBoardStop()
        clearPedalsOnBoard()
        // A blank setting leaves the board empty and restarts it immediately.
        if(setting == activity.blank) {
            activity.gigBoardStart()
            return
        }
        // The 120 ms delay is longer than the 60 ms removal delay in clearPedalsOnBoard, so old
        // slots are gone before new ones are made.
        Handler(Looper.getMainLooper()).postDelayed({
            // The slot index advances for every key, even if makeOnBoard returns null. Keys A, B,
            // C therefore go to slots 0, 1, 2.
            var slotCount = 0
            try {
                val mainObject = JSONObject(setting)
                val iterator = mainObject.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    val value = mainObject.getJSONObject(key)
                    val pedal = activity.makeOnBoard(key, slotCount, true)
                    // Values with a single field are not applied. For example, {"preset":"x"} has
                    // length 1 and is skipped.
                    if (pedal != null && value.length() > 1) {
                        pedal.settingValues = value.toString()
                        // If "preset" is missing, getString throws. The loop then stops at this
                        // key, but the board is still restarted below.
                        val seleName = value.getString("preset")
                        pedal.settingView.text = seleName
                        pedal.setJsonValue(pedal.settingValues)
                    }
                    slotCount++
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            activity.gigBoardStart()
        }, 120)
    }

    fun getGigJsonValue(): String {
        val finalJSON = JSONObject()
        for(i in 0 until activity.findViewById<LinearLayout>(R.id.pedalBoard).childCount) {
            val temp = activity.findViewById<LinearLayout>(R.id.pedalBoard).getChildAt(i)
            if(temp is LinearLayout) {
                if (temp.visibility == View.VISIBLE) {
                    val pedalName = temp.tag.toString()
                    val pedal = activity.getPedalFromLayout(pedalName)
                    if (pedal != null) {
                        var settingName = pedal.settingView.text.toString()
                        // An empty preset label is stored as "---".
                        if (settingName.isEmpty()) {
                            settingName = "---"
                        }
                        try {
                            val values = JSONObject(pedal.getJsonValue())
                            values.put("preset", settingName)
                            // Entries are keyed by slot tag, so a later slot with the same tag
                            // overwrites an earlier one.
                            finalJSON.put(pedalName, values)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
        return finalJSON.toString()
    }
    fun clearPedalsOnBoard() {
        if(activity.findViewById<LinearLayout>(R.id.pedalBoard).childCount > 0) {
            // Slots are visited from last to first. The delayed removals then run from the end,
            // and the lower captured indexes stay unchanged.
            for (i in activity.findViewById<LinearLayout>(R.id.pedalBoard).childCount - 1 downTo 0) {
                val temp = activity.findViewById<LinearLayout>(R.id.pedalBoard).getChildAt(i)
                if (temp is LinearLayout) {
                    if (temp.visibility == View.VISIBLE) {
                        val id = temp.tag.toString()
                        val pedal = activity.getPedalFromLayout(id)
                        if (pedal != null) {
                            // Bypass is switched off at once. offBoard and removeView follow 60 ms
                            // later.
                            pedal.bypassSwitch.isChecked = false
                            Handler(Looper.getMainLooper()).postDelayed({
                                pedal.offBoard(id, i)
                                temp.visibility = View.GONE
                                activity.findViewById<LinearLayout>(R.id.pedalBoard).removeView(temp)
                            }, 60)
                        }
                    }
                }
            }
        }
    }
}
