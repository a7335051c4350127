/*
 * Estimates a tempo from taps and passes it to the pedal. The first call to calTempo starts a
 * session and a Handler loop on the calling thread's looper that rechecks every 1.5 s. Each later
 * call records the time since the session start in a four-slot ring. Once 1.5 s pass with no tap,
 * the loop either warns or computes BPM from the four stored offsets, clamps it to 40–250 and
 * calls updateBPM. It then resets for the next session.
 */
package com.alnetec.gigboardse.controller.util

import android.os.Handler
import com.alnetec.gigboardse.controller.pedal.Pedal
import kotlin.collections.sort

class TapTempo (private val pedal: Pedal<*>)  {

    private var tapBPM = 100
    private val minBPM = 40
    private val maxBPM = 250
    private var tapHandler: Handler? = null
    private var tapOn = false
    private var lastTapTime: Long = 0
    private var tapStartTime: Long = 0
    /**
     * Ring holding the latest four tap offsets in microseconds; each tap goes to slot tapCount %
     * 4.
     */
    private var tapOffsets = intArrayOf(0, 0, 0, 0)
    private val arrayCount = tapOffsets.size
    private var tapCount = 0

    private val currentMicros: Long
        get() = System.nanoTime() / 1000L

    private fun tapReset() {
        tapBPM = 0
        tapOn = false
        tapStartTime = 0
        lastTapTime = 0
        tapCount = 0
        tapOffsets = intArrayOf(0, 0, 0, 0)
        tapHandler?.removeCallbacksAndMessages(null)
    }


    fun calTempo() {

        if (!tapOn) {

            tapOn = true
            tapStartTime = currentMicros
            lastTapTime = currentMicros
            tapHandler = Handler()

            // Polls until no tap has come for 1.5 s, then computes the tempo.
            val tapRunnable = object : Runnable {
                override fun run() {
                    if (currentMicros - lastTapTime > 1500000) {
                        if (tapCount < 4) {
                            // tapCount counts only the taps after the first, so a value below four
                            // means fewer than five taps in total.
                            RhinoToast.rhinoToast(pedal.activity, RToast.WARNING, "Tap least 5 times." )
                        } else {
                            // Sorting restores time order after wraparound, and the three
                            // differences sum to tapOffsets[3] - tapOffsets[0]. Taps every 500 ms:
                            // offsets 500000..2000000, avg 500000 µs, 60000000 / 500000 = 120 BPM.
                            tapOffsets.sort()
                            val avg = ((tapOffsets[1] - tapOffsets[0]) + (tapOffsets[2] - tapOffsets[1])
                                    + (tapOffsets[3] - tapOffsets[2])) / 3
                            tapBPM = 60000000 / avg
                            if (tapBPM < minBPM) {
                                tapBPM = minBPM
                            } else if (tapBPM > maxBPM) {
                                tapBPM = maxBPM
                            }
                            pedal.updateBPM(tapBPM)
                        }
                        tapReset()
                    } else tapHandler!!.postDelayed(this, 1500)
                }
            }
            tapHandler!!.post(tapRunnable)

        } else {
            lastTapTime = currentMicros
            // An Int holds offsets up to about 2147 s from the session start.
            val tapOffset = (lastTapTime - tapStartTime).toInt()
            tapOffsets[tapCount % arrayCount] = tapOffset
            ++tapCount
        }

    }

}
