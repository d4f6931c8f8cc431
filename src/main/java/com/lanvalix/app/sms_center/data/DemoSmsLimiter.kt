/*
 * Decides whether a demo-plan account may send another SMS. canSend reads WorkerConfig: a non-demo
 * account passes, an unknown demo status is denied, and a server answer younger than 30 seconds is
 * reused after subtracting queue rows still in flight. Otherwise checkDemoSmsCount posts the sent
 * count to CheckDemoSmsCount and writes the reply into the config rows with id 1: the cached
 * remain and check time in the worker config table, and sms_sending_allowed in the SMS config
 * table. Each failure in the server check returns Denied.
 */
package com.lanvalix.app.sms_center.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.lanvalix.app.network.ApiEndpointManager
import com.lanvalix.app.network.NetworkClientProvider
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Gate for demo-plan accounts: before sending, asks the server
 * (CheckDemoSmsCount) how many demo SMS remain.
 * The result is cached for [CACHE_TTL_SEC] seconds.
 *
 * Non-demo accounts skip the check entirely.
 */
object DemoSmsLimiter {

    private const val tag = "DemoSmsLimiter"
    private const val WORKER_CONFIG_TABLE = "sms_worker_config_table"
    private const val SMS_CONFIG_TABLE = "sms_config_table"
    private const val QUEUE_TABLE = "sms_send_queue_table"

    /** Re-check the server at most every 30 seconds. */
    private const val CACHE_TTL_SEC = 30L

    @Throws(JSONException::class)
    fun canSend(db: SQLiteDatabase, config: WorkerConfig): SmsSendPermission {
        // Non-demo: no gate at all.
        if (config.isDemo == false) return SmsSendPermission.Allowed

        // Fail-closed: isDemo was never synced by Flutter.
        if (config.isDemo == null) {
            Log.w(tag, "isDemo unknown (not yet synced by Flutter) -> fail-closed")
            return SmsSendPermission.Denied("demo_status_unknown")
        }

        val inFlight = getInFlightCount(db)
        val nowSec = System.currentTimeMillis() / 1000

        // Use a fresh cached remain if we have one, minus sends still in flight.
        val cachedAt = config.demoCheckedAt
        // demoCheckedAt is in epoch seconds, as cacheRemain writes currentTimeMillis / 1000; with
        // a check at 1000, a call at 1029 uses the cache and one at 1030 goes to the server.
        if (cachedAt != null && (nowSec - cachedAt) < CACHE_TTL_SEC) {
            // Example: a cached remain of 5 with 3 rows in status 1 or 2 gives 2, so Allowed; with
            // 5 in flight it gives 0, so Denied. A missing demoRemain counts as 0 and denies.
            val remain = (config.demoRemain ?: 0) - inFlight
            Log.d(tag, "Using cached remain=${config.demoRemain ?: 0} inFlight=$inFlight effectiveRemain=$remain " +
                    "(age=${nowSec - cachedAt}s)")
            return if (remain > 0) SmsSendPermission.Allowed
            else SmsSendPermission.Denied("demo_limit_reached")
        }

        // On a missing or stale cache, the server decides using the count of already-sent rows.
        val sentCount = getSentCount(db)
        return checkDemoSmsCount(db, config, sentCount, inFlight)
    }

    /** Counts queue rows that have already been sent (statuses 3 to 7). */
    private fun getSentCount(db: SQLiteDatabase): Int {
        db.rawQuery(
            """
            SELECT COUNT(*) FROM $QUEUE_TABLE
            WHERE status IN (3, 4, 5, 6, 7)
            """.trimIndent(),
            null
        ).use { if (it.moveToFirst()) return it.getInt(0) }
        // Reached only when the cursor has no first row, since COUNT(*) returns one row.
        return 0
    }

    /** Counts queue rows currently in flight (statuses 1 and 2). */
    private fun getInFlightCount(db: SQLiteDatabase): Int {
        db.rawQuery(
            """
            SELECT COUNT(*) FROM $QUEUE_TABLE
            WHERE status IN (1, 2)
            """.trimIndent(),
            null
        ).use { if (it.moveToFirst()) return it.getInt(0) }
        return 0
    }

    private fun checkDemoSmsCount(
        db: SQLiteDatabase,
        config: WorkerConfig,
        sentCount: Int,
        inFlightCount: Int
    ): SmsSendPermission {
        val json = "application/json; charset=utf-8".toMediaTypeOrNull()
        val body = JSONObject().apply {
            put("PackNumber", config.packNumber)
            put("apiKey", config.baranApiKey)
            put("sentCount", sentCount)
        }.toString()

        try {
            // The lambda gets a base URL and appends the endpoint name with no separator, so the
            // base must end with a slash.
            val response = NetworkClientProvider.executeWithFailover(ApiEndpointManager.baran()) { base ->
                Request.Builder()
                    .url("${base}CheckDemoSmsCount")
                    .post(RequestBody.create(json, body))
                    .build()
            }
            // A missing body becomes an empty string, which JSONObject rejects; the exception
            // lands in the catch and gives Denied.
            val responseStr = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                Log.e(tag, "CheckDemoSmsCount http_${response.code}")
                return SmsSendPermission.Denied("demo_check_failed")
            }
            val resp = JSONObject(responseStr)
            val resultCode = resp.optInt("resultCode", 0)
            // A missing resultCode defaults to 0 and counts as failure; only positive codes go on.
            if (resultCode <= 0) {
                Log.e(tag, "CheckDemoSmsCount resultCode=$resultCode msg=${resp.optString("resultMessage")}")
                return SmsSendPermission.Denied("demo_check_failed")
            }

            // Account has moved off the demo plan -> no limit.
            if (!resp.optBoolean("isDemo", true)) {
                Log.d(tag, "Server reports account no longer on demo plan -> isDemo=false")
                promoteOutOfDemo(db)
                setSendingAllowedForUi(db, true)
                return SmsSendPermission.Allowed
            }

            // A missing remain defaults to 0, which denies.
            val remain = resp.optInt("remain", 0)
            // Only this server path refreshes the cache and the UI flag; the cached path in
            // canSend writes nothing.
            cacheRemain(db, remain)

            // Reflect remain in the UI-facing sending flag.
            setSendingAllowedForUi(db, remain > 0)

            return if (remain > 0) SmsSendPermission.Allowed
            else SmsSendPermission.Denied("demo_limit_reached")
        } catch (e: Exception) {
            Log.e(tag, "CheckDemoSmsCount network error: ${e.message}")
            return SmsSendPermission.Denied("demo_check_failed")
        }
    }

    /** Mark this device as out of the demo plan and drop any stale demo cache. */
    private fun promoteOutOfDemo(db: SQLiteDatabase) {
        val cv = ContentValues().apply {
            put("is_demo", 0)
            putNull("demo_remain")
            putNull("demo_checked_at")
        }
        // Like the other writers here, this updates only the row with id 1; if that row is absent
        // nothing is written and no error is raised.
        db.update(WORKER_CONFIG_TABLE, cv, "id = ?", arrayOf("1"))
    }

    private fun cacheRemain(db: SQLiteDatabase, remain: Int) {
        val cv = ContentValues().apply {
            put("demo_remain", remain)
            put("demo_checked_at", System.currentTimeMillis() / 1000)
        }
        db.update(WORKER_CONFIG_TABLE, cv, "id = ?", arrayOf("1"))
    }

    private fun setSendingAllowedForUi(db: SQLiteDatabase, allowed: Boolean) {
        val cv = ContentValues().apply {
            put("sms_sending_allowed", if (allowed) 1 else 0)
        }
        db.update(SMS_CONFIG_TABLE, cv, "id = ?", arrayOf("1"))
    }
}
