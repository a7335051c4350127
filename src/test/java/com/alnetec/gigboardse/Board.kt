package com.alnetec.gigboardse

import android.Manifest
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.view.View
import com.alnetec.gigboardse.controller.MainActivity
import com.alnetec.gigboardse.controller.pedal.Pedal
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.time.Duration

/** Each test starts without the settings database. */
@RunWith(RobolectricTestRunner::class)
abstract class BoardTest {
    @Before
    fun clean() {
        File("data").deleteRecursively()
    }
}

/** Test helpers: each start begins with a fresh engine. */
object Board {
    val dbFile = File("data/data/com.alnetec.gigboardse/databases/setting.db")

    fun launch(grant: Boolean = true, devices: Boolean = true): MainActivity {
        EngineProbe.reset()
        MainActivity.SELECTED_LAYOUT_NUM = -1
        val app = RuntimeEnvironment.getApplication()
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        if (devices) audio.addInputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build(), false)
        if (devices) audio.addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(), false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    /** Runs the main looper past every pending animation and delayed step. */
    fun idle(ms: Long = 2000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The id of a view the code looks up by name, such as "footSw_3" or "delay_btn". */
    fun id(activity: MainActivity, name: String) = activity.resources.getIdentifier(name, "id", activity.packageName)

    fun click(activity: MainActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /** Adds a pedal from the collection popup, as the user does. */
    fun add(activity: MainActivity, name: String): Pedal<*> {
        click(activity, R.id.addPedal)
        click(activity, id(activity, "${name}_btn"))
        return activity.getPedalFromLayout(name)!!
    }

    fun names(activity: MainActivity): List<String> {
        val board = activity.findViewById<android.widget.LinearLayout>(R.id.pedalBoard)
        return (0 until board.childCount).map { board.getChildAt(it).tag.toString() }
    }
}
