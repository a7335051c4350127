/*
 * Keeps the audio option fields on MainActivity in step with the optionSetting preferences file.
 * getPrefsOption copies the stored values, or their defaults, into the activity's fields. Each
 * save method sets one activity field and writes the same value through the shared editor, then
 * applies it asynchronously. checkAppFirstExecute uses a separate IsFirst file and returns true
 * only on the first call ever.
 */
package com.alnetec.gigboardse.controller.util

import android.content.Context
import android.content.SharedPreferences
import com.alnetec.gigboardse.controller.MainActivity

class PrefsHandler(context: Context) {

    val activity = context as MainActivity
    /**
     * One editor is shared by every save method, and each apply commits whatever the editor holds
     * at that moment.
     */
    private var optionEditor: SharedPreferences.Editor
    internal var optionSetting: SharedPreferences

    init {
        optionSetting = context.getSharedPreferences("optionSetting", Context.MODE_PRIVATE)
        optionEditor = optionSetting.edit()
    }

    fun checkAppFirstExecute(): Boolean {
        val pref = activity.getSharedPreferences("IsFirst", Context.MODE_PRIVATE)
        // A missing flag reads as false, so the first call stores true and returns true; every
        // later call returns false.
        val first = pref.getBoolean("isFirst", false)
        if (!first) {
            val editor = pref.edit()
            editor.putBoolean("isFirst", true)
            editor.apply()
        }
        return !first
    }

    fun setDefaultPrefs() {
        optionEditor.putBoolean("useDeviceBuffer", true)
        optionEditor.putInt("customBufferSize", 192)
        optionEditor.putInt("customAudioApi", MainActivity.apiAAudio)
        optionEditor.apply()
    }

    fun getPrefsOption() {
        activity.useDeviceBuffer = optionSetting.getBoolean("useDeviceBuffer", true)
        activity.customBufferSize = optionSetting.getInt("customBufferSize", 192)
        activity.customAudioApi = optionSetting.getInt("customAudioApi", MainActivity.apiAAudio)
        // setDefaultPrefs never writes recordId or playId, so until they are saved they come from
        // these defaults, 14 and 10.
        activity.recordId = optionSetting.getInt("recordId", 14)
        activity.playId = optionSetting.getInt("playId", 10)
    }

    fun saveUseDeviceBuffer(bool: Boolean) {
        activity.useDeviceBuffer = bool
        optionEditor.putBoolean("useDeviceBuffer", bool)
        optionEditor.apply()
    }

    fun saveCustomBufferSize(size: Int) {
        activity.customBufferSize = size
        optionEditor.putInt("customBufferSize", activity.customBufferSize)
        optionEditor.apply()
    }

    fun saveAudioApi(audioApi: Int) {
        // Also sets apiSelection, which getPrefsOption leaves untouched.
        activity.apiSelection = audioApi
        activity.customAudioApi = audioApi
        optionEditor.putInt("customAudioApi", audioApi)
        optionEditor.apply()
    }

    fun saveRecordId(recordId: Int) {
        activity.recordId = recordId
        optionEditor.putInt("recordId", recordId)
        optionEditor.apply()
    }

    fun savePlayId(playId: Int) {
        activity.playId = playId
        optionEditor.putInt("playId", playId)
        optionEditor.apply()
    }

}
