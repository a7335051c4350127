/*
 * Tests check start-up through Board.launch: that the engine is created with its audio settings,
 * the board's first state, the RECORD_AUDIO request and the reply to a denial, and how the
 * settings database is created or brought to version 4. The tables helper lists the table names in
 * sqlite_master.
 */
package com.alnetec.gigboardse

import android.Manifest
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.widget.LinearLayout
import android.widget.RadioButton
import com.alnetec.gigboardse.controller.pedal.PedalHandler
import com.alnetec.gigboardse.controller.util.DBHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class StartTest : BoardTest() {
    private fun tables(db: SQLiteDatabase): List<String> =
        db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }

    @Test
    fun grantedStartCreatesTheEngineAndBuildsTheBoard() {
        val activity = Board.launch()
        assertEquals(1f, EngineProbe.value("engine"))
        assertEquals(0f, EngineProbe.value("api"))
        assertEquals(48000f, EngineProbe.value("sampleRate"))
        assertEquals(192f, EngineProbe.value("bufferSize"))
        assertEquals(1f, EngineProbe.value("MainActivity.setEffectOn"))
        val panel = activity.findViewById<LinearLayout>(R.id.gigBoardPanel)
        // Of the eight foot switches only the first starts checked, and no pedal is on the board.
        val switches = (1..8).map { panel.findViewById<RadioButton>(Board.id(activity, "footSw_$it")) }
        assertEquals(listOf(true) + List(7) { false }, switches.map { it.isChecked })
        assertEquals(0, activity.findViewById<LinearLayout>(R.id.pedalBoard).childCount)
        assertEquals(1f, EngineProbe.value("running"))
    }

    @Test
    fun permissionIsAskedForAndADenialOnlyShowsTheError() {
        val activity = Board.launch(grant = false)
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        assertEquals(-1f, EngineProbe.value("engine"))

        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.need_record_audio_permission), ShadowToast.getTextOfLatestToast())
        assertEquals(-1f, EngineProbe.value("engine"))

        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(1f, EngineProbe.value("engine"))
    }

    @Test
    fun firstStartCopiesTheSettingsDatabase() {
        assertFalse(Board.dbFile.exists())
        Board.launch()
        val db = SQLiteDatabase.openDatabase(Board.dbFile.path, null, SQLiteDatabase.OPEN_READONLY)
        assertEquals(4, db.version)
        // Each PEDALS entry must have a table named after its name without the first character,
        // besides gigboard.
        val pedals = PedalHandler.PEDALS.values().map { it.name.drop(1) }
        assertTrue(tables(db).containsAll(pedals + "gigboard"))
        db.close()
    }

    @Test
    fun anOlderDatabaseGetsTheMissingTables() {
        Board.dbFile.parentFile!!.mkdirs()
        val old = SQLiteDatabase.openOrCreateDatabase(Board.dbFile, null)
        old.execSQL("CREATE TABLE gigboard (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `order` INTEGER, `name` TEXT, `setting` TEXT, `initial` TEXT DEFAULT 'false')")
        old.version = 3
        old.close()

        Board.launch()
        assertEquals(4, DBHelper.SETTING_DB.version)
        assertTrue(tables(DBHelper.SETTING_DB).containsAll(listOf("gigboard", "phaser", "tuner")))
    }
}
