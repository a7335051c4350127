package com.alnetec.gigboardse.controller.pedal

import android.graphics.Color

object PedalHandler {


    // The ordinal serves as the pedal number; each name is the layout name with a leading underscore.
    enum class PEDALS{_noisegate, _compressor, _equalizer, _autowah, _pitchshifter, _cleanboost, _overdrive
        , _distortion, _fuzz, _rhinoamp, _phaser, _flanger, _chorus, _vibrato, _delay, _reverb, _cabinet,
        _tuner
    }

    /**
     * Adds the underscore and returns the enum ordinal, e.g. "delay" maps to _delay, which is 14.
     * An unknown name throws IllegalArgumentException. Reordering the enum renumbers pedals.
     */
    fun pedalNameToNum(pedalName: String): Int {

        return PEDALS.valueOf("_$pedalName").ordinal
    }

    fun pedalNameToColor(pedalName: String): Int {
        // Any name not listed gets white text.
        return when (pedalName) {
            "autowah" -> Color.BLACK
            "vibrato" -> Color.BLACK
            "delay" -> Color.parseColor("#03229c")
            "cleanboost" -> Color.BLACK
            else -> Color.WHITE
        }
    }

    // Convert a layout name to the name shown on the pedal
    fun toDisplayName(pedalName: String): String {
        var pedalName = pedalName
        // Names not listed are returned unchanged, e.g. "delay".
        when (pedalName) {
            "gigboard" -> pedalName = "gig board"
            "cleanboost" -> pedalName = "clean boost"
            "autowah" -> pedalName = "auto wah"
            "pitchshifter" -> pedalName = "pitch shifter"
            "noisegate" -> pedalName = "noise gate"
            "rhinoamp" -> pedalName = "amp"
        }
        return pedalName
    }


}
