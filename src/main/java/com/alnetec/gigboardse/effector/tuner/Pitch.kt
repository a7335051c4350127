/*
 * Converts frequencies in hertz to MIDI note numbers, note names and cent values, using A4 = 440
 * Hz as MIDI 69. freqTuner rounds a frequency to the nearest note and names it with sharps. It
 * then measures how far the input lies from that note's exact frequency, in cents. freqToNoteStr
 * names the nearest note with flats instead. makePitchFreqMap builds a table of exact note
 * frequencies.
 */
package com.alnetec.gigboardse.effector.tuner

import java.util.LinkedHashMap
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.roundToInt

class Pitch {

    private fun freqToMidiNum(pitchHz: Float) : Int {
        // MIDI number 69 is A4 at 440 Hz, and each doubling of frequency adds 12. For example, 880
        // Hz gives 81. Rounds to the nearest note, so a slightly flat A4 is still 69.
        return ((12 * log2(pitchHz / 440)) + 69).roundToInt()
    }

    fun freqToNoteStr(pitchHz:Float) : String {
        return midiNumToNote(freqToMidiNum(pitchHz), "flat")
    }

    /**
     * Gives absolute pitch in cents, 100 per semitone, so 440 Hz gives 6900; toInt truncates
     * rather than rounds.
     */
    fun freqCent(pitchHz:Float) : Int {
        return ((1200 * log2(pitchHz / 440)) + 6900).toInt()
    }

    fun freqTuner(pitchHz:Float) : Pair<String, Float> {
        val cent = (1200 * log2(pitchHz / 440)) + 6900
        // Rounds cents to the nearest hundred, so 6949 stays note 69 and 6950 becomes 70.
        val nearestScaleDegree = if(cent % 100 < 50) {
            (cent / 100).toInt()
        }else{
            (cent / 100).toInt() + 1
        }
        val note = midiNumToNote(nearestScaleDegree, "sharp")
        // Compares against the exact frequency of the chosen note to get a signed offset of
        // roughly -50 to +50 cents; for example, 445 Hz against 440 gives about +19.6 cents.
        val scaleRate = pitchHz/ midiNumToFreq(nearestScaleDegree)
        val distCents = (1200 * log2(scaleRate))
        return Pair(note, distCents)
    }

    private fun midiNumToFreq(midiNum: Int) : Float{
        return 440 * 2.0.pow((midiNum -69) / 12.0).toFloat()
    }

    fun makePitchFreqMap() : MutableMap<Int, Float>{
        val pitchFreqMap: MutableMap<Int, Float> = LinkedHashMap()
        // Covers MIDI 21 to 108, the 88 piano keys A0 to C8; LinkedHashMap keeps them in ascending
        // insertion order.
        for (i in 21 until 109) {
            pitchFreqMap[i] = midiNumToFreq(i)
        }
        return pitchFreqMap
    }

    private fun midiNumToNote(midiNum: Int, sharpFlat: String): String {
        // Numbers below 12 give an empty name, and black keys also give an empty name when
        // sharpFlat is neither "sharp" nor "flat".
        if (midiNum < 12) return ""
        when (midiNum % 12) {
            0 -> return "C"
            1 -> {
                if (sharpFlat == "sharp") return "C#"
                if (sharpFlat == "flat") return "Db"
            }
            2 -> return "D"
            3 -> {
                if (sharpFlat == "sharp") return "D#"
                if (sharpFlat == "flat") return "Eb"
            }
            4 -> return "E"
            5 -> return "F"
            6 -> {
                if (sharpFlat == "sharp") return "F#"
                if (sharpFlat == "flat") return "Gb"
            }
            7 -> return "G"
            8 -> {
                if (sharpFlat == "sharp") return "G#"
                if (sharpFlat == "flat") return "Ab"
            }
            9 -> return "A"
            10 -> {
                if (sharpFlat == "sharp") return "A#"
                if (sharpFlat == "flat") return "Bb"
            }
            11 -> return "B"
        }
        return ""
    }
}
