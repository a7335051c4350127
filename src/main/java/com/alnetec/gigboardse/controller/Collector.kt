/*
 * Wires up the pedal collection popup. The addPedal button opens or closes it, and each button
 * inside it adds its pedal to the board or takes it off. Buttons are matched to board pedals by
 * passing their view tag to getPedalFromLayout. Each time the popup opens, every button's overlay
 * is refreshed so that only pedals off the board carry the unselected drawable. A new pedal is
 * placed right after the highlighted board slot, which checkSeleLayoutNum finds.
 */
package com.alnetec.gigboardse.controller

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout

import com.alnetec.gigboardse.R

class Collector(private val activity: MainActivity) {
    init {
        // All collection buttons share this one overlay, which marks a pedal as not on the board.
        val foreNone = activity.resources.getDrawable(R.drawable.fore_unsele, null)
        // The popup starts hidden, so the first addPedal click takes the opening branch.
        activity.findViewById<LinearLayout>(R.id.collections).visibility = View.GONE
        activity.findViewById<ImageButton>(R.id.addPedal).setOnClickListener{ _ ->
            if(activity.findViewById<LinearLayout>(R.id.collections).visibility == View.GONE){
                // Overlays are resynced on every open because board contents can change while the
                // popup is closed.
                activity.popAnimate.togglePopupLayout(activity.findViewById(R.id.collections))
                for(i in 0 until activity.findViewById<LinearLayout>(R.id.collections).childCount){
                    val temp1 = activity.findViewById<LinearLayout>(R.id.collections).getChildAt(i)
                    if(temp1 is LinearLayout) {
                        for(j in 0 until temp1.childCount){
                            val temp = temp1.getChildAt(j)
                            if (temp is Button) {
                                val tempP = activity.getPedalFromLayout(temp.tag.toString())
                                // A pedal counts as off the board if it has no entry or if its
                                // slot is hidden.
                                if(tempP == null || tempP.slotLayout.visibility == View.GONE) {
                                    temp.foreground = foreNone
                                } else if(tempP.slotLayout.visibility == View.VISIBLE){
                                    temp.foreground = null
                                }
                            }
                        }
                    }
                }
            } else {
                activity.popAnimate.hidePopup(activity.findViewById(R.id.collections))
            }
        }
        activity.findViewById<ImageButton>(R.id.removePanel).setOnClickListener{ _ ->
            activity.popAnimate.hidePopup(activity.findViewById(R.id.collections))
        }
        // Listeners are attached once, at construction. Only Button children of LinearLayout rows
        // get one.
        for(i in 0 until activity.findViewById<LinearLayout>(R.id.collections).childCount) {
            val temp1 = activity.findViewById<LinearLayout>(R.id.collections).getChildAt(i)
            if(temp1 is LinearLayout) {
                for(j in 0 until temp1.childCount) {
                    val temp = temp1.getChildAt(j)
                    if (temp is Button) {
                        temp.setOnClickListener { view ->
                            val id = view.tag.toString()
                            val tempP = activity.getPedalFromLayout(id)
                            if(tempP == null || tempP.slotLayout.visibility == View.GONE ){
                                // The button stays unclickable while makeOnBoard runs and is
                                // clickable again afterwards.
                                view.isClickable = false
                                // The selection is stored in the shared static before placing. If
                                // slot 2 is highlighted, this returns 2 and the pedal is placed at
                                // 3. With nothing highlighted, -1 gives 0.
                                MainActivity.SELECTED_LAYOUT_NUM = checkSeleLayoutNum()
                                activity.makeOnBoard(id, MainActivity.SELECTED_LAYOUT_NUM +1, false)
                                temp.setForeground(null)
                                view.isClickable = true
                            } else {
                                if (tempP.slotLayout.visibility == View.VISIBLE) {
                                    tempP.bypassSwitch.isChecked = false
                                    // The slot's index is captured now, before the delayed removal
                                    // changes the board's child list.
                                    val posCacher = activity.findViewById<LinearLayout>(R.id.pedalBoard).indexOfChild(tempP.slotLayout)
                                    // Removal and the hide animation run 60 ms later on the main
                                    // thread, after the bypass has been switched off.
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        tempP.offBoard(id, posCacher)
                                        tempP.animate.hidePedal(view)
                                    }, 60)
                                    // The overlay is set right away instead of waiting for the
                                    // delayed removal.
                                    temp.setForeground(foreNone)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * A slot counts as selected if it has any foreground. This returns the index of the first such
     * board child, or -1 if none has one. GigInfors clears these foregrounds.
     */
    private fun checkSeleLayoutNum(): Int{
        for (i in 0 until  activity.findViewById<LinearLayout>(R.id.pedalBoard).childCount) {
            if((activity.findViewById<LinearLayout>(R.id.pedalBoard).getChildAt(i).foreground) != null){
                return i // selected slot. So on-board add next i
            }
        }
        return -1 // none-selected. So on-board add last
    }
}
