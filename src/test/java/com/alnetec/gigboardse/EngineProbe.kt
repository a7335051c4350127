package com.alnetec.gigboardse

/** Reads back what the native engine stand-in (stubs/native/gigboard.c) was told. */
object EngineProbe {
    init {
        System.loadLibrary("gigboard")
    }

    /** A kept value, such as "api", "running" or "Delay.setDelayTime"; -1 when never told. */
    external fun value(key: String): Float
    external fun order(): IntArray
    external fun reset()
}
