/*
 * Prepares the bundled settings SQLite database at startup. On first run the constructor copies
 * setting.db from the app assets and stamps its version. When the file already exists, it opens it
 * and compares the stored version with dbVer; an older file gets any missing phaser and tuner
 * tables, and then its version is stamped. When opening succeeds, each path leaves the open
 * database in the shared SETTING_DB, so this constructor must run before anything reads it.
 */
package com.alnetec.gigboardse.controller.util

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

class DBHelper(val context: Context) {

    companion object {
        const val DB_NAME = "setting.db"
        /**
         * Compared with the file's SQLite user_version; raising it makes existing installs run
         * updateDB on their next launch.
         */
        private const val dbVer = 4
        lateinit var DB_PATH: String
        lateinit var SETTING_DB: SQLiteDatabase
    }

    init {
        DB_PATH = "data/data/" + context.packageName + "/databases/"
        val file = File(DB_PATH)
        val saveFile = File(DB_PATH + DB_NAME)
        val isExists = saveFile.exists()
        file.mkdirs()
        if (!isExists) {
            try {
                val input: InputStream = context.assets.open(DB_NAME)
                val output: OutputStream = FileOutputStream(saveFile)
                input.copyTo(output, DEFAULT_BUFFER_SIZE)
                output.flush()
                output.close()
                input.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Stamps the copied file with dbVer so the next launch sees it as current.
            makeVer()
        } else {
            if (checkVER()) {
                updateDB()
                makeVer()
            }
        }
    }

    private fun makeVer() {
        try {
            SETTING_DB =
                SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE)
            SETTING_DB.version = dbVer
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun checkVER(): Boolean {
        val needsUpdate: Boolean
        try {
            SETTING_DB =
                SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE)
            // Example: a file at version 3 with dbVer 4 returns true; at version 4 it returns
            // false.
            needsUpdate = (dbVer > SETTING_DB.version)
        } catch (e: Exception) {
            e.printStackTrace()
            // A failure to open counts as needing an update, so the constructor goes on to
            // updateDB.
            return true
        }
        return needsUpdate
    }

    private fun updateDB() {
        val list = ArrayList<String>()
        list.add("phaser")
        list.add("tuner")
        for (string in list) {
            // Only missing tables are created, so rows in tables that already exist survive the
            // upgrade.
            if (!isExist(string)) {
                createTable(string)
            }
        }
    }

    private fun isExist(tableName: String): Boolean {
        val cursor = SETTING_DB.rawQuery(
            ("SELECT name FROM sqlite_master WHERE type='table' AND name ='$tableName';"), null)
        if (cursor.count > 0) {
            cursor.close()
            return true
        }
        cursor.close()
        return false
    }

    private fun createTable(tableName: String) {
        try {
            SETTING_DB.execSQL(
                "CREATE TABLE $tableName" +
                        " ( `_id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE," +
                        " `order` INTEGER," +
                        " `name` TEXT," +
                        " `setting` TEXT," +
                        " `initial` TEXT DEFAULT 'false'" +
                        " );"
            )
        } catch (e: SQLException) {
            e.printStackTrace()
        }
    }

}
