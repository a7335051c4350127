/*
 * Drives board editing through the real activity: the collection popup, slot taps, long-press
 * drags, remove dialogs and the gig panel's collapse buttons. After each step the test checks two
 * things: the slot order shown in pedalBoard and the order the engine was given, read back through
 * EngineProbe. Each test starts from Board.launch, which clears the engine log and the static
 * selected slot. Every click is followed by an idle so that animations and delayed steps have run
 * before the asserts read the views.
 */
package com.alnetec.gigboardse

import android.os.Looper
import android.os.Message
import android.view.DragEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import com.alnetec.gigboardse.controller.MainActivity
import com.alnetec.gigboardse.controller.pedal.PedalHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** The collection popup, slots on the board and the gig panel (GUIDE jobs 3, 4 and 9). */
class BoardEditTest : BoardTest() {
    /**
     * Maps pedal names to engine numbers, so an expected order can be compared with
     * EngineProbe.order().
     */
    private fun order(vararg names: String) = names.map { PedalHandler.pedalNameToNum(it) }

    /**
     * Slots are the direct children of pedalBoard, so index 0 is the topmost slot.
     */
    private fun slot(activity: MainActivity, index: Int) =
        activity.findViewById<LinearLayout>(R.id.pedalBoard).getChildAt(index)

    /** The system's drag: started on every view, then dropped on the target. */
    private fun drop(target: View) {
        // The two events go in the order the system sends them. The slot being moved is not passed
        // here: it is the one long-clicked earlier.
        for (action in listOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP))
            target.dispatchDragEvent(DragEvent.obtain(action, 0f, 0f, 0f, 0f, 0, null, null, null, null, null, false))
        Board.idle()
    }

    @Test
    fun collectionAddsAfterTheSelectedSlotAndTakesOff() {
        val activity = Board.launch()
        Board.click(activity, R.id.addPedal)
        // The popup marks each pedal already on the board with a foreground. A tap on an unmarked
        // button adds that pedal and clears its mark.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.collections).visibility)
        val delayBtn = activity.findViewById<Button>(R.id.delay_btn)
        assertNotNull(delayBtn.foreground)

        delayBtn.performClick()
        Board.idle()
        assertNull(delayBtn.foreground)
        Board.click(activity, R.id.fuzz_btn)
        // With no slot selected, a new pedal goes in front, so fuzz, added second, sits above
        // delay.
        assertEquals(listOf("fuzz", "delay"), Board.names(activity))

        // Selecting slot 1 (delay) makes the next pedal go right after it, at index 2.
        slot(activity, 1).performClick()
        Board.click(activity, R.id.reverb_btn)
        assertEquals(listOf("fuzz", "delay", "reverb"), Board.names(activity))
        assertEquals(order("fuzz", "delay", "reverb"), EngineProbe.order().toList())

        // A tap on a marked button takes that pedal off the board and out of the engine order, and
        // its mark comes back.
        delayBtn.performClick()
        Board.idle()
        assertEquals(listOf("fuzz", "reverb"), Board.names(activity))
        assertEquals(order("fuzz", "reverb"), EngineProbe.order().toList())
        assertNotNull(delayBtn.foreground)

        Board.click(activity, R.id.removePanel)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.collections).visibility)
    }

    @Test
    fun aDropMovesTheSlotAndRebuildsTheEngineOrder() {
        val activity = Board.launch()
        for (name in listOf("tuner", "fuzz", "delay")) Board.add(activity, name)
        Board.click(activity, R.id.removePanel)
        // Each pedal added with nothing selected lands first, so the board reads in the reverse of
        // the order added.
        assertEquals(listOf("delay", "fuzz", "tuner"), Board.names(activity))

        // The long click picks up delay at slot 0; dropping it on slot 2 puts it last and moves
        // the other two up.
        slot(activity, 0).performLongClick()
        drop(slot(activity, 2))
        assertEquals(listOf("fuzz", "tuner", "delay"), Board.names(activity))
        assertEquals(order("fuzz", "tuner", "delay"), EngineProbe.order().toList())

        // There is no new long click, yet this drop still moves delay, now from the end back to
        // slot 0.
        drop(slot(activity, 0))
        assertEquals(listOf("delay", "fuzz", "tuner"), Board.names(activity))
        assertEquals(order("delay", "fuzz", "tuner"), EngineProbe.order().toList())
    }

    @Test
    fun theRemoveButtonAsksAndTakesThePedalOff() {
        val activity = Board.launch()
        val wah = Board.add(activity, "autowah")
        Board.click(activity, R.id.removePanel)
        wah.slotLayout.findViewById<ImageButton>(R.id.removeBtn).performClick()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // The confirmation dialog names the pedal as it was added.
        assertEquals("Remove autowah?", shadowOf(dialog).message)

        // Confirming empties the board, sets AutoWah.enable to 0 and leaves the engine order
        // empty.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        Board.idle()
        assertEquals(emptyList<String>(), Board.names(activity))
        assertEquals(0f, EngineProbe.value("AutoWah.enable"))
        assertEquals(emptyList<Int>(), EngineProbe.order().toList())
        // The wah's sweep stops with it: none of its ticks is left on the main looper.
        val queued = generateSequence(ReflectionHelpers.getField<Message?>(Looper.getMainLooper().queue, "mMessages")) {
            // Walks the main looper's queue by reading the Message fields mMessages and next
            // through reflection. Messages with no Runnable callback are dropped before the
            // class-name filter.
            ReflectionHelpers.getField(it, "next") }
        assertEquals(emptyList<Runnable>(), queued.mapNotNull { it.callback }.filter { it.javaClass.name.contains("AutoWah") }.toList())
    }

    @Test
    fun slotsAndTheGigPanelCollapseAndExpand() {
        val activity = Board.launch()
        val phaser = Board.add(activity, "phaser")
        val flanger = Board.add(activity, "flanger")
        Board.click(activity, R.id.removePanel)
        // Child 1 of a slot layout is the content that a collapse hides.
        val content = phaser.slotLayout.getChildAt(1)

        phaser.slotLayout.findViewById<ImageButton>(R.id.miniBtn).performClick()
        Board.idle()
        assertEquals(View.GONE, content.visibility)
        phaser.slotLayout.findViewById<ImageButton>(R.id.miniBtn).performClick()
        Board.idle()
        assertEquals(View.VISIBLE, content.visibility)

        // gigMiniBtn toggles the gig panel's contents in the same way that miniBtn toggles a slot.
        Board.click(activity, R.id.gigMiniBtn)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.gigContents).visibility)
        Board.click(activity, R.id.gigMiniBtn)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.gigContents).visibility)

        // The icon alternates between full_close and full_open on each tap. After two taps it
        // shows full_open while both slots end up collapsed, including the phaser that had just
        // been expanded.
        val miniAll = activity.findViewById<ImageButton>(R.id.gigMiniAllBtn)
        Board.click(activity, R.id.gigMiniAllBtn)
        assertEquals(R.drawable.full_close, shadowOf(miniAll.drawable).createdFromResId)
        Board.click(activity, R.id.gigMiniAllBtn)
        assertEquals(R.drawable.full_open, shadowOf(miniAll.drawable).createdFromResId)
        assertEquals(listOf(View.GONE, View.GONE), listOf(phaser, flanger).map { it.slotLayout.getChildAt(1).visibility })
    }

    @Test
    fun aTapOnTheGigPanelClearsTheSelection() {
        val activity = Board.launch()
        Board.add(activity, "fuzz")
        Board.add(activity, "delay")
        Board.click(activity, R.id.removePanel)
        // A slot tap stores its index in the static SELECTED_LAYOUT_NUM, which Board.launch resets
        // to -1.
        slot(activity, 1).performClick()
        assertEquals(1, MainActivity.SELECTED_LAYOUT_NUM)

        // A tap on gigBoardPanel clears the selection and its foreground, so the next pedal goes
        // in front again instead of after delay.
        Board.click(activity, R.id.gigBoardPanel)
        assertEquals(-1, MainActivity.SELECTED_LAYOUT_NUM)
        assertNull(slot(activity, 1).foreground)
        Board.add(activity, "reverb")
        assertEquals(listOf("reverb", "delay", "fuzz"), Board.names(activity))
    }
}
