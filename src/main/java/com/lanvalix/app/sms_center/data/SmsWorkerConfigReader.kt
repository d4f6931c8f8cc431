/*
 * Loads the single worker configuration row (id 1) from sms_worker_config_table and returns null
 * when that row is absent.
 */
package com.lanvalix.app.sms_center.data

import android.database.sqlite.SQLiteDatabase

object SmsWorkerConfigReader {
    fun read(db: SQLiteDatabase): WorkerConfig? {
        return db.rawQuery(
            """SELECT baran_api_base_url, baran_api_key, payamkotah_base_url,
                      pack_number, national_code, device_id, resolved_api_key,
                      line_number, is_demo, demo_remain, demo_checked_at
               FROM sms_worker_config_table WHERE id = 1""",
            null
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            // The URL and key columns default to empty strings, while the other text columns stay
            // nullable.
            WorkerConfig(
                baranApiBaseUrl = cursor.getString(0) ?: "",
                baranApiKey = cursor.getString(1) ?: "",
                payamkotahBaseUrl = cursor.getString(2) ?: "",
                packNumber = cursor.getString(3),
                nationalCode = cursor.getString(4),
                deviceId = cursor.getString(5),
                resolvedApiKey = cursor.getString(6),
                lineNumber = cursor.getString(7),
                isDemo = if (cursor.isNull(8)) null else cursor.getInt(8) != 0,
                demoRemain = if (cursor.isNull(9)) null else cursor.getInt(9),
                demoCheckedAt = if (cursor.isNull(10)) null else cursor.getLong(10)
            )
        }
    }
}
