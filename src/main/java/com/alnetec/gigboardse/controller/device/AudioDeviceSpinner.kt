/*
 * Fills the spinner with the host's devices of the given direction, one entry per device, keyed by
 * the device id and shown by its product name.
 */
package com.alnetec.gigboardse.controller.device

import android.content.Context
import android.media.AudioManager
import android.util.AttributeSet
import android.widget.ArrayAdapter
import android.widget.Spinner

/**
 * Lists the host's audio devices of one direction (AudioManager.GET_DEVICES_INPUTS or
 * GET_DEVICES_OUTPUTS) as AudioDeviceListEntry items.
 */
class AudioDeviceSpinner(context: Context, attrs: AttributeSet?) : Spinner(context, attrs) {

    fun setDirectionType(directionType: Int) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val entries = audioManager.getDevices(directionType).map {
            // A device whose product name is empty is shown as "Device <id>", so no row is blank;
            // for example, id 7 is listed as "Device 7".
            AudioDeviceListEntry(it.id, it.productName.toString().ifEmpty { "Device ${it.id}" })
        }
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, entries)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        this.adapter = adapter
    }
}
