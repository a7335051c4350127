/*
 * Sets up the options popup on the main activity: the audio API choice, the recording and playback
 * devices, and the audio buffer size. All wiring happens in the constructor, which reads and
 * writes state on the activity, saves each choice through its prefsHandler, and looks views up by
 * id each time they are used. The device-buffer switch and the custom-size spinner work as a pair:
 * they share changeBufferSize, and each keeps the other in step. Saved values are shown on the
 * widgets before their listeners are attached, so that restoring them does not save or apply them
 * again.
 */
package com.alnetec.gigboardse.controller

import android.media.AudioManager
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.alnetec.gigboardse.R
import com.alnetec.gigboardse.controller.device.AudioDeviceListEntry
import com.alnetec.gigboardse.controller.device.AudioDeviceSpinner

/**
 * Holds no view references of its own. Building an instance attaches every listener, so it needs
 * the activity's views and its popAnimate and prefsHandler to be ready.
 */
class Option(private val activity: MainActivity) {
    /**
     * Entries for the custom buffer spinner, with list positions matching spinner positions: index
     * 0 is the placeholder string, and the rest are Int sizes in ascending order.
     */
    private val bufferSizeOption: MutableList<Any> = ArrayList()
    /**
     * Kept as a field so that the spinner listener can detach this same instance and attach it
     * again.
     */
    private val useDeviceBufferSwListener: CompoundButton.OnCheckedChangeListener

    init {
        bufferSizeOption.add("---")
        bufferSizeOption.add(32)
        bufferSizeOption.add(64)
        bufferSizeOption.add(96)
        bufferSizeOption.add(128)
        bufferSizeOption.add(160)
        bufferSizeOption.add(192)
        bufferSizeOption.add(224)
        bufferSizeOption.add(256)
        bufferSizeOption.add(320)
        bufferSizeOption.add(480)

        // The popup starts hidden, so the first click on the toggle takes the show branch.
        activity.findViewById<LinearLayout>(R.id.optionPopup).visibility = View.GONE
        activity.findViewById<ImageButton>(R.id.optionToggle).setOnClickListener { v: View? ->
            if (activity.findViewById<LinearLayout>(R.id.optionPopup).visibility == View.GONE) {
                activity.popAnimate.togglePopupLayout(
                    activity.findViewById<LinearLayout>(R.id.optionPopup)
                )
            } else {
                activity.popAnimate.hidePopup(
                    activity.findViewById<LinearLayout>(R.id.optionPopup)
                )
            }
        }
        // The API radio group is only shown and given a listener when AAudio is supported;
        // otherwise this code leaves the group alone.
        if (activity.aAudioSupported) {
            activity.findViewById<RadioGroup>(R.id.audioApiRG).visibility = View.VISIBLE
            // Removes any earlier listener so that checking the saved API below does not save it
            // again or call changeAudioApi.
            activity.findViewById<RadioGroup>(R.id.audioApiRG).setOnCheckedChangeListener(null)
            if (activity.apiSelection == MainActivity.apiAAudio) {
                (activity.findViewById<RadioButton>(R.id.audioAAudio)).isChecked = true
            } else {
                (activity.findViewById<RadioButton>(R.id.audioOpenSLES)).isChecked = true
            }
            activity.findViewById<RadioGroup>(R.id.audioApiRG)
                .setOnCheckedChangeListener { group: RadioGroup?, checkedId: Int ->
                    when (checkedId) {
                        R.id.audioAAudio -> {
                            // The choice is saved first, and then the engine is switched with the
                            // active rhinoBufferSize, so the current buffer size carries over to
                            // the new API.
                            activity.prefsHandler.saveAudioApi(MainActivity.apiAAudio)
                            activity.changeAudioApi(
                                MainActivity.apiAAudio,
                                activity.rhinoBufferSize
                            )
                        }

                        R.id.audioOpenSLES -> {
                            activity.prefsHandler.saveAudioApi(MainActivity.apiOpenSLES)
                            activity.changeAudioApi(
                                MainActivity.apiOpenSLES,
                                activity.rhinoBufferSize
                            )
                        }
                    }
                }
        }

        (activity.findViewById<AudioDeviceSpinner>(R.id.recordingDeviceSpinner)).setDirectionType(
            AudioManager.GET_DEVICES_INPUTS
        )
        (activity.findViewById<AudioDeviceSpinner>(R.id.recordingDeviceSpinner)).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Reads the spinner's selected item instead of using position. The cast
                    // expects every entry to be an AudioDeviceListEntry; any other item type
                    // throws ClassCastException.
                    val selectedDevice = activity.findViewById<AudioDeviceSpinner>(R.id.recordingDeviceSpinner)
                        .getSelectedItem() as AudioDeviceListEntry
                    val deviceId = selectedDevice.id
                    // The new id is stored and saved before restartStreams is called, so the
                    // restart comes after the change.
                    activity.setRecordingDeviceId(deviceId)
                    activity.prefsHandler.saveRecordId(deviceId)
                    Log.d("CRUX", "restartStreams")
                    activity.restartStreams()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }

        (activity.findViewById<AudioDeviceSpinner>(R.id.playbackDeviceSpinner)).setDirectionType(
            AudioManager.GET_DEVICES_OUTPUTS
        )
        (activity.findViewById<AudioDeviceSpinner>(R.id.playbackDeviceSpinner)).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    val selectedDevice = activity.findViewById<AudioDeviceSpinner>(R.id.playbackDeviceSpinner)
                        .getSelectedItem() as AudioDeviceListEntry
                    val deviceId = selectedDevice.id
                    activity.setPlaybackDeviceId(deviceId)
                    activity.prefsHandler.savePlayId(deviceId)

                    Log.d("CRUX", "restartStreams")
                    activity.restartStreams()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }

        (activity.findViewById<TextView>(R.id.deviceBufferSizeView)).text =
            activity.deviceBufferSize.toString()
        // The current size shows the device size when the saved flag is on, and the saved custom
        // size when it is off.
        if (activity.useDeviceBuffer) {
            (activity.findViewById<TextView>(R.id.currentBufferSizeView)).text =
                activity.deviceBufferSize.toString()
        } else {
            (activity.findViewById<TextView>(R.id.currentBufferSizeView)).text =
                activity.customBufferSize.toString()
        }
        // This is set before the listener is attached below, so restoring the saved flag does not
        // save it again or change the buffer.
        activity.findViewById<Switch>(R.id.useDeviceBufferSw).isChecked = activity.useDeviceBuffer
        useDeviceBufferSwListener = object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // Saves the flag on every change. Unchecking does nothing more, so the buffer
                // stays at its present size until a custom size is picked.
                activity.prefsHandler.saveUseDeviceBuffer(isChecked)
                if (isChecked) {
                    // The resize is skipped when the two sizes are equal. For example, device 192
                    // and custom 192 change nothing, while device 192 and custom 256 call
                    // changeBufferSize(192).
                    if (activity.deviceBufferSize != activity.customBufferSize) {
                        changeBufferSize(activity.deviceBufferSize)
                    }
                    (activity.findViewById<Spinner>(R.id.customBufferSpin)).setSelection(0)
                }
            }
        }
        activity.findViewById<Switch>(R.id.useDeviceBufferSw)
            .setOnCheckedChangeListener(useDeviceBufferSwListener)

        // ArrayAdapter shows each entry's toString, so the spinner lists "---" and then the plain
        // numbers.
        val adapter = ArrayAdapter<Any?>(activity, R.layout.list_buffer, bufferSizeOption)
        (activity.findViewById<Spinner>(R.id.customBufferSpin)).adapter = adapter
        (activity.findViewById<Spinner>(R.id.customBufferSpin)).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Positions line up because this list is the one backing the adapter.
                    val selectedBufSize = bufferSizeOption[position]
                    // The String placeholder at position 0, including the spinner's first
                    // selection, does nothing here.
                    if (selectedBufSize is Int) {
                        // Picking a custom size turns the device-buffer flag off in preferences,
                        // even though the switch may already be off.
                        activity.prefsHandler.saveUseDeviceBuffer(false)
                        changeBufferSize(selectedBufSize)
                        // Uncheck the switch without triggering its listener
                        if (activity.findViewById<Switch>(R.id.useDeviceBufferSw).isChecked) {
                            activity.findViewById<Switch>(R.id.useDeviceBufferSw)
                                .setOnCheckedChangeListener(null)
                            activity.findViewById<Switch>(R.id.useDeviceBufferSw).isChecked = false
                            // Attaches the same stored listener again, so later taps on the switch
                            // behave as before.
                            activity.findViewById<Switch>(R.id.useDeviceBufferSw)
                                .setOnCheckedChangeListener(useDeviceBufferSwListener)
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
    }

    /**
     * Updates the shown size, the active size and the saved custom size, then resizes the engine
     * for the current API. For any API value other than these two, only the display and preferences
     * change.
     */
    private fun changeBufferSize(bufSize: Int) {
        (activity.findViewById<TextView>(R.id.currentBufferSizeView)).text = bufSize.toString()
        // This becomes the active size that the API radio listener passes to changeAudioApi.
        activity.rhinoBufferSize = bufSize
        activity.prefsHandler.saveCustomBufferSize(bufSize)
        // For AAudio the engine is resized directly, with no stop and no save of gig data.
        if (activity.apiSelection == MainActivity.apiAAudio) {
            activity.changeEngineBufferSize(bufSize)
        } else if (activity.apiSelection == MainActivity.apiOpenSLES) {
            // Stop playback and keep the gig data across the engine change
            activity.gigBoardStop()
            val jsonString = activity.gigJson.getGigJsonValue()
            activity.changeEngineBufferSize(bufSize)
            // The JSON is read before changeEngineBufferSize and written back only after it
            // returns. It is restored unchanged, so the same gig is in place after the resize.
            activity.gigJson.setGigJsonValue(jsonString)
        }
    }
}
