/*
 * Stand-in for the host's audio device under Robolectric, whose AudioManager.getProperty answers
 * null: the output sample rate and frames per buffer are those of a common phone, 48000 and 192.
 * The rest is Robolectric's ShadowAudioManager. Registered in robolectric.properties.
 */
package com.alnetec.gigboardse.host

import android.media.AudioManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager

@Implements(AudioManager::class)
class ShadowAudioDevice : ShadowAudioManager() {
    @Implementation
    fun getProperty(key: String): String? = when (key) {
        AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE -> "48000"
        AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER -> "192"
        else -> null
    }
}
