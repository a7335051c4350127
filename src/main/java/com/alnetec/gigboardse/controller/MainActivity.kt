/*
 * Hosts the app's single screen: it loads the native "gigboard" library, sets up preferences,
 * database and ads, and starts the native audio engine only once RECORD_AUDIO is granted. Control
 * runs from onCreate either straight into startGigBoard or, when permission is missing, through
 * requestRecordPermission and onRequestPermissionsResult, which calls startGigBoard on a grant.
 * startGigBoard reads the device's sample rate and buffer size, creates the engine, picks the
 * audio API, registers a headset-plug receiver and builds the board's UI areas. Pedals live in
 * nullable fields, which makeOnBoard fills and getPedalFromLayout reads by name. Fields left
 * uninitialized when permission is refused are guarded in onDestroy and onBackPressed.
 */
package com.alnetec.gigboardse.controller

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Switch

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.alnetec.gigboardse.R
import com.alnetec.gigboardse.controller.pedal.Pedal
import com.alnetec.gigboardse.controller.pedal.PedalHandler
import com.alnetec.gigboardse.controller.pedal.PedalHandler.PEDALS.*
import com.alnetec.gigboardse.controller.setting.ValueSetting
import com.alnetec.gigboardse.controller.util.AdHelper
import com.alnetec.gigboardse.controller.util.BackPressHandler
import com.alnetec.gigboardse.controller.util.CuScrollView
import com.alnetec.gigboardse.controller.util.DBHelper
import com.alnetec.gigboardse.controller.util.PrefsHandler
import com.alnetec.gigboardse.controller.util.RToast
import com.alnetec.gigboardse.controller.util.RhinoToast
import com.alnetec.gigboardse.controller.view.Animate
import com.alnetec.gigboardse.controller.view.PopAnimate
import com.alnetec.gigboardse.effector.amplifier.RhinoAmp
import com.alnetec.gigboardse.effector.cabinet.Cabinet
import com.alnetec.gigboardse.effector.dynamic.Compressor
import com.alnetec.gigboardse.effector.dynamic.NoiseGate
import com.alnetec.gigboardse.effector.filter.AutoWah
import com.alnetec.gigboardse.effector.filter.Equalizer
import com.alnetec.gigboardse.effector.gain.CleanBoost
import com.alnetec.gigboardse.effector.gain.Distortion
import com.alnetec.gigboardse.effector.gain.Fuzz
import com.alnetec.gigboardse.effector.gain.Overdrive
import com.alnetec.gigboardse.effector.modulation.Chorus
import com.alnetec.gigboardse.effector.modulation.Flanger
import com.alnetec.gigboardse.effector.modulation.Phaser
import com.alnetec.gigboardse.effector.modulation.Vibrato
import com.alnetec.gigboardse.effector.shifter.PitchShifter
import com.alnetec.gigboardse.effector.time.Delay
import com.alnetec.gigboardse.effector.time.Reverb
import com.alnetec.gigboardse.effector.tuner.Tuner

import java.util.HashMap

class MainActivity : AppCompatActivity() {
    /**
     * Request code for the RECORD_AUDIO request; onRequestPermissionsResult only handles results
     * whose code equals this value.
     */
    private var audioEffectRequest: Int = 0

    companion object {
        /**
         * Values accepted by setAPI; apiAAudio (0) is also the default when no "customAudioApi"
         * preference is stored.
         */
        const val apiAAudio     = 0
        const val apiOpenSLES   = 1
        /**
         * Companion members are shared by every instance and outlive a recreated activity within
         * the same process.
         */
        var SELECTED_LAYOUT_NUM = -1

        /**
         * Assigned in onCreate before the permission check, so it is set even when the audio
         * engine never starts.
         */
        lateinit var SCROLL_VIEW: CuScrollView

        // Used to load the 'gigboard' library on application startup.
        init {
            // Every external method declared below binds to this library, so the library has to
            // load before any of them is called.
            System.loadLibrary("gigboard")
        }
    }

    lateinit var  gigJson      : GigJson
    lateinit var  prefsHandler : PrefsHandler
    lateinit var  adHelper     : AdHelper
    lateinit var  popAnimate   : PopAnimate

    private  lateinit var  backPressHandler: BackPressHandler

    private lateinit var  mBroadcastReceiver : BroadcastReceiver

    private lateinit var  quickSwitch   : QuickSwitch
    lateinit var          valueSetting  : ValueSetting

    internal val presetMap =HashMap<Int, Pair<String, String>>()

    var recordId = 14
    var playId   = 10

    val pedalName    = "gigboard"
    /**
     * Computed once at construction from pedalName through PedalHandler.
     */
    val displayName  = PedalHandler.toDisplayName(pedalName)
    /**
     * Lazy, so the views are looked up on first access and then cached; that first access has to
     * come after setContentView in onCreate.
     */
    val gigAnimate by  lazy {
        val ll      = findViewById<LinearLayout>(R.id.gigBoardPanel)
        val llGig   = findViewById<LinearLayout>(R.id.gigContents)
        Animate(ll, llGig)
    }

    var gigFullsize= true
    var gigFullsizeAll= false

    val blank = "---"
    /**
     * Inclusive range, so eight quick-switch slots numbered 1 to 8.
     */
    internal val quickSwRange = 1..8
    var seleQuickSw = 0

    /**
     * These defaults are replaced by getRhinoValues before the engine is initialized.
     */
    private  var rhinoSampleRate =48000
    var           useDeviceBuffer = true
    var           rhinoBufferSize = 192
    var           deviceBufferSize= 192
    var           customBufferSize=192

    /**
     * Stays true until initAudioEngine asks the native side; when false, OpenSL ES is used
     * whatever the preference says.
     */
    var aAudioSupported= true     // Check if AAudio is supported.

    var apiSelection   = 0

    var customAudioApi = 0

    // Pedals
    var noisegate   : NoiseGate?    = null
    var compressor  : Compressor?   = null
    var equalizer   : Equalizer?    = null
    var autowah     : AutoWah?      = null
    var pitchshifter: PitchShifter? = null
    var cleanboost  : CleanBoost?   = null
    var overdrive   : Overdrive?    = null
    var distortion  : Distortion?   = null
    var fuzz        : Fuzz?         = null
    var rhinoamp    : RhinoAmp?     = null
    var phaser      : Phaser?       = null
    var flanger     : Flanger?      = null
    var chorus      : Chorus?       = null
    var vibrato     : Vibrato?      = null
    var delay       : Delay?        = null
    var reverb      : Reverb?       = null
    var cabinet     : Cabinet?      = null
    var tuner       : Tuner?        = null

    /**
     * Evaluated on every read, so it reflects the current grant state rather than the state at
     * launch.
     */
    private val isRecordPermissionGranted : Boolean
        get(){
            return ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        gigJson         = GigJson(this)
        popAnimate      = PopAnimate(this)
        backPressHandler= BackPressHandler(this)
        prefsHandler    = PrefsHandler(this)

        // アプリの初回起動時にデフォルトのPrefを設定する。
        if (prefsHandler.checkAppFirstExecute())
            // Defaults have to be written before getPrefsOption reads them on the first run.
            prefsHandler.setDefaultPrefs()

        // アプリの起動時にPreferenceを読み込む
        prefsHandler.getPrefsOption()

        // データベースが無しなら新規作成
        DBHelper(this)

        // 広告の設定
        adHelper = AdHelper(this)

        // MainActivityのScrollViewをセットする
        SCROLL_VIEW = findViewById(R.id.scrollView)

        // Returning here leaves quickSwitch, valueSetting and mBroadcastReceiver uninitialized
        // until the permission callback runs startGigBoard.
        if (! isRecordPermissionGranted) {
            requestRecordPermission()
            return
        }

        startGigBoard()
    }

    /**
     * Order matters: getRhinoValues fills the sample rate and buffer size that initAudioEngine
     * passes to initRhinoValues.
     */
    private fun startGigBoard() {
        // Rhino Settings
        getRhinoValues()
        initAudioEngine()

        // GigBoardのエリア毎のインスタンス作成
        GigInfors(this)
        // These instances aren't stored; each is built only for what its constructor does with
        // this activity.
        Collector(this)
        Credits(this)
        Option(this)

        quickSwitch = QuickSwitch(this)
        valueSetting= ValueSetting(this)
    }

    private  fun requestRecordPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.RECORD_AUDIO),
            audioEffectRequest
        )
    }

    override fun onRequestPermissionsResult(
        requestCode : Int,
        permissions : Array<String>,
        grantResults: IntArray
    ) {
        // Results for any other request code go to the default handling.
        if (audioEffectRequest != requestCode) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }

        // An empty result array, as when the dialog is dismissed, counts as a denial; the toast is
        // shown and the engine is never started or requested again here.
        if (grantResults.size != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            RhinoToast.rhinoToast(
                applicationContext,
                RToast.ERROR,
                getString(R.string.need_record_audio_permission)
            )
        } else
            startGigBoard()
    }


    // Rhinoに渡す値を取得する
    private  fun getRhinoValues() {
        // Both properties come back as strings and are parsed to Int. For example, with 48000 Hz
        // and 192 frames reported and useDeviceBuffer true, the engine gets 48000 and 192; with
        // useDeviceBuffer false it gets customBufferSize instead.
        val  audioMan = this.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        rhinoSampleRate  = audioMan.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE).toInt()
        deviceBufferSize = audioMan.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER).toInt()
        rhinoBufferSize  = if (useDeviceBuffer) deviceBufferSize else customBufferSize
    }

    private  fun initAudioEngine() {
        // The engine is created first because every native call after it acts on that engine.
        createEngine()

        aAudioSupported = isAAudioSupported()
        // For example, with AAudio supported and no stored preference this gives apiAAudio (0);
        // without AAudio support it is apiOpenSLES (1) regardless of the preference.
        apiSelection    = if (aAudioSupported)  prefsHandler.optionSetting.getInt("customAudioApi", apiAAudio)
                          else                  apiOpenSLES

        setAPI(apiSelection)

        initRhinoValues(rhinoSampleRate, rhinoBufferSize)
        setEffectOn(true)
        
        // The listener reacts only to the switch being turned on; turning it off does nothing.
        findViewById<Switch>(R.id.headsetViewSw).setOnCheckedChangeListener(BoldSwitchListener())

        // イヤホンの抜き差しを感知してアプリを一時停止する
        val onPlugFilter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering also delivers the current plug
        // state right away. A "state" above 0 means plugged in.
        mBroadcastReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getIntExtra("state", 0) > 0) {
                    Log.d("CRUX", "Headset On")
                    findViewById<LinearLayout>(R.id.headsetView).visibility= View.GONE
                    resumeEngine()
                    // On plug-in the engine is resumed before the board starts; on unplug the
                    // board stops before the engine pauses, mirroring that order.
                    gigBoardStart()
                } else {
                    Log.d("CRUX", "Headset Off")
                    findViewById<LinearLayout>(R.id.headsetView).visibility = View.VISIBLE
                    gigBoardStop()
                    puaseEngine()
                }
            }
        }
        // Registered once per startGigBoard run and unregistered in onDestroy.
        registerReceiver(mBroadcastReceiver, onPlugFilter)
    }

    /**
     * The API is switched before the new buffer size is applied to the engine.
     */
    fun changeAudioApi(seleApi: Int, bufferSize: Int) {
        setAPI(seleApi)
        changeEngineBufferSize(bufferSize)
    }

    /**
     * Inner class, so it can call the activity's native methods and findViewById.
     */
    private inner class BoldSwitchListener: CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged (buttonView: CompoundButton?, isChecked: Boolean) {
            if (isChecked) {
                resumeEngine()
                gigBoardStart()
                findViewById<LinearLayout>(R.id.headsetView).visibility = View.GONE
            }
        }
    }


    // 各ペダルのエフェクト音作成指示を出す
    internal fun makeOnBoard(aPedalName: String, order: Int, fromQuickSw:Boolean): Pedal<*>? {
        // The name gets a leading underscore to match the PEDALS constant names. For example,
        // "delay" becomes "_delay", matches _delay.name, and a new Delay replaces whatever the
        // delay field held before.
        when ("_$aPedalName") {
            _noisegate.name   -> {
                noisegate   = NoiseGate(
                    this, findViewById(R.id.pedalBoard), aPedalName, order, fromQuickSw)
                return noisegate
            }
            _compressor.name  -> {
                compressor  = Compressor(
                    this, findViewById(R.id.pedalBoard), aPedalName, order, fromQuickSw)
                return compressor
            }
            _equalizer.name   -> {
                equalizer   = Equalizer(
                    this, findViewById(R.id.pedalBoard), aPedalName, order, fromQuickSw)
                return equalizer
            }
            _autowah.name     -> {
                autowah     = AutoWah(
                    this, findViewById(R.id.pedalBoard), aPedalName, order, fromQuickSw)
                return autowah
            }
            _pitchshifter.name-> {
                pitchshifter= PitchShifter(
                    this, findViewById(R.id.pedalBoard), aPedalName, order, fromQuickSw)
                return pitchshifter
            }
            _cleanboost.name  -> {
                cleanboost  = CleanBoost(
                    this, findViewById(R.id.pedalBoard), aPedalName, order, fromQuickSw)
                return cleanboost
            }
            _overdrive.name   -> {
                overdrive   = Overdrive(
                    this, findViewById(R.id.pedalBoard), aPedalName, order, fromQuickSw)
                return overdrive
            }
            _distortion.name  -> {
                distortion  = Distortion(
                    this, findViewById(R.id.pedalBoard), aPedalName, order, fromQuickSw)
                return distortion
            }
            _fuzz.name        -> {
                fuzz        = Fuzz(
                    this, findViewById(R.id.pedalBoard), aPedalName, order, fromQuickSw)
                return fuzz
            }
            _rhinoamp.name    -> {
                rhinoamp    = RhinoAmp(
                    this, findViewById(R.id.pedalBoard), aPedalName, order, fromQuickSw)
                return rhinoamp
            }
            _phaser.name      -> {
                phaser      = Phaser(
                    this, findViewById(R.id.pedalBoard), aPedalName, order, fromQuickSw)
                return phaser
            }
            _flanger.name     -> {
                flanger     = Flanger(
                    this, findViewById(R.id.pedalBoard), aPedalName, order, fromQuickSw)
                return flanger
            }
            _chorus.name      -> {
                chorus      = Chorus(
                    this, findViewById(R.id.pedalBoard), aPedalName, order, fromQuickSw)
                return chorus
            }
            _vibrato.name     -> {
                vibrato     = Vibrato(
                    this, findViewById(R.id.pedalBoard), aPedalName, order, fromQuickSw)
                return vibrato
            }
            _delay.name       -> {
                delay       = Delay(
                    this, findViewById(R.id.pedalBoard), aPedalName, order, fromQuickSw)
                return delay
            }
            _reverb.name      -> {
                reverb      = Reverb(
                    this, findViewById(R.id.pedalBoard), aPedalName, order, fromQuickSw)
                return reverb
            }
            _cabinet.name     -> {
                cabinet     = Cabinet(
                    this, findViewById(R.id.pedalBoard), aPedalName, order, fromQuickSw)
                return cabinet
            }
            _tuner.name       -> {
                tuner       = Tuner(
                    this, findViewById(R.id.pedalBoard), aPedalName, order, fromQuickSw)
                return tuner
            }
        }

        // Reached only when the name matches no pedal.
        return null    // エラーの場合はnullを返す
    }


    // ペダル名からLayoutのPedalインスタンスを返す
    internal fun getPedalFromLayout(aPedalName: String): Pedal<*>? {
        // Returns the instance last stored by makeOnBoard without creating one; null if that pedal
        // was never built or the name is unknown.
        return when ("_$aPedalName") {
            _noisegate.name   -> {
                noisegate
            }
            _compressor.name  -> {
                compressor
            }
            _equalizer.name   -> {
                equalizer
            }
            _autowah.name     -> {
                autowah
            }
            _pitchshifter.name -> {
                pitchshifter
            }
            _cleanboost.name  -> {
                cleanboost
            }
            _overdrive.name   -> {
                overdrive
            }
            _distortion.name  -> {
                distortion
            }
            _fuzz.name        -> {
                fuzz
            }
            _rhinoamp.name    -> {
                rhinoamp
            }
            _phaser.name      -> {
                phaser
            }
            _flanger.name     -> {
                flanger
            }
            _chorus.name      -> {
                chorus
            }
            _vibrato.name     -> {
                vibrato
            }
            _delay.name       -> {
                delay
            }
            _reverb.name      -> {
                reverb
            }
            _cabinet.name     -> {
                cabinet
            }
            _tuner.name       -> {
                tuner
            }
            else                -> null
        }
    }

    override fun onResume() {
        super.onResume()
        // adHelper is set in onCreate before the permission check, so it is available here even
        // without the permission.
        adHelper.mAdView.resume()
    }

    override fun onPause() {
        adHelper.mAdView.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // Runs whether or not startGigBoard ever created the engine.
        deleteEngine()

        // 録音権限が無い場合は startGigBoard() が呼ばれず、未初期化のまま
        if (::mBroadcastReceiver.isInitialized) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that isn't
                // registered; that case is logged.
                unregisterReceiver(mBroadcastReceiver)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }

        // valueSetting is assigned only in startGigBoard, so it may still be uninitialized here.
        if (::valueSetting.isInitialized)
            valueSetting.popCursor.close()
        adHelper.mAdView.destroy()
        // Closes the database handle held statically on DBHelper.
        DBHelper.SETTING_DB.close()

        super.onDestroy()
    }

    override fun  onBackPressed() {
        // MainActivity特化の処理
        try {
            // Default back handling runs only when clearPopup and then clearEditorFocus both
            // return true; a false from either ends the handling there.
            if (popAnimate.clearPopup())
                if (quickSwitch.clearEditorFocus()) backPressHandler.onBackPressed()

        } catch (e: UninitializedPropertyAccessException) {
            // 録音権限が無い場合は quickSwitch が未初期化のまま
            e.printStackTrace()
            // Without the permission, quickSwitch is never assigned, so reading it throws; the
            // editor-focus step is skipped and default back handling still runs.
            backPressHandler.onBackPressed()
        }
    }

    /**
     * A native method that is implemented by the 'gigboard' native library,
     * which is packaged with this application.
     */

    private   external fun createEngine():    Boolean
    /**
     * Private natives can be called only from this class; the public ones are open to other
     * classes that drive the engine.
     */
    private   external fun isAAudioSupported():Boolean
    private   external fun setAPI(apiType:    Int):Boolean
    private   external fun initRhinoValues(SAMPLE_RATE: Int, BUFFER_SIZE: Int)
    private   external fun setEffectOn(isEffectOn: Boolean)
    external  fun setPlaybackDeviceId(deviceId: Int)
    external  fun setRecordingDeviceId(deviceId: Int)
    external  fun onBoard(pedalNum: Int, orderNum: Int)
    external  fun offBoard(pedalNum: Int, orderNum: Int)
    external  fun addVector(pedalNum: Int)
    external  fun clearVector()
    external  fun changeEngineBufferSize(bufferSize: Int)
    external  fun restartStreams()
    private   external fun deleteEngine()
    external  fun gigBoardStart()
    external  fun gigBoardStop()
    /**
     * Called in pairs with resumeEngine from the headset receiver and the headset switch.
     */
    external  fun puaseEngine()
    external  fun resumeEngine()
}
