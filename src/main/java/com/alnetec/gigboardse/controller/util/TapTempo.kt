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
    private var tapStratTime: Long = 0
    /**
     * Holds offsets from the first tap in microseconds, not intervals; only the latest four
     * survive, written in turn at tapCount % 4.
     */
    private var gapsArray = intArrayOf(0, 0, 0, 0)
    private val arrayCount = gapsArray.size
    private var tapCount = 0

    private val currentMicros: Long
        get() = System.nanoTime() / 1000L

    private fun tapReset() {
        tapBPM = 0
        tapOn = false
        tapStratTime = 0
        lastTapTime = 0
        tapCount = 0
        gapsArray = intArrayOf(0, 0, 0, 0)
        tapHandler?.removeCallbacksAndMessages(null)
    }


    fun calTempo() {

        if (!tapOn) {

            tapOn = true
            tapStratTime = currentMicros
            lastTapTime = currentMicros
            // Handler() binds to the calling thread's Looper, so calTempo must run on a thread
            // that has one.
            tapHandler = Handler()

            // Polls until no tap has come for 1.5 s, then computes the tempo.
            val tapRunnable = object : Runnable {
                override fun run() {
                    if (currentMicros - lastTapTime > 1500000) {
                        // tapCount excludes the opening tap, so 4 here means 5 taps.
                        if (tapCount < 4) {
                            RhinoToast.rhinoToast(pedal.activity, RToast.WARNING, "Tap least 5 times." )
                        } else {
                            // Sorting restores time order after wraparound, and the three
                            // differences sum to gaps[3] - gaps[0]. Taps every 500 ms: offsets
                            // 500000..2000000, avg 500000 µs, 60000000 / 500000 = 120 BPM.
                            gapsArray.sort()
                            val avg = ((gapsArray[1] - gapsArray[0]) + (gapsArray[2] - gapsArray[1])
                                    + (gapsArray[3] - gapsArray[2])) / 3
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
            val tapGap = (lastTapTime - tapStratTime).toInt()
            gapsArray[tapCount % arrayCount] = tapGap
            ++tapCount
        }

    }

}
