package com.lanvalix.app.sms_center.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File

object AppSqliteHelper {
    private const val DB_NAME = "baran_database.sqlite"

    fun open(context: Context): SQLiteDatabase {
        // The path is built by hand under the app data directory's "databases" folder, so it must
        // match where the database file is actually created.
        val file = File(context.filesDir.parent, "databases/$DB_NAME")
        // The database is opened read-write and is never created here, so opening fails if the
        // file does not exist yet.
        val db = SQLiteDatabase.openDatabase(
            file.absolutePath,
            null,
            SQLiteDatabase.NO_LOCALIZED_COLLATORS
        )
        // Wait up to 5 s for locks held by other connections instead of failing
        // immediately with SQLITE_BUSY.
        db.rawQuery("PRAGMA busy_timeout = 5000;", null).close()
        return db
    }
}
