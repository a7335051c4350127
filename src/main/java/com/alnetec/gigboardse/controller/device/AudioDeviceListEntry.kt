package com.alnetec.gigboardse.controller.device

/**
 * One audio device in an AudioDeviceSpinner: the id the engine takes, and the name shown.
 */
class AudioDeviceListEntry(val id: Int, private val name: String) {
    override fun toString() = name
}
