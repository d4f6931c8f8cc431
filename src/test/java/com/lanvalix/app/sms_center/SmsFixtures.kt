package com.lanvalix.app.sms_center

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.lanvalix.app.Host
import com.lanvalix.app.network.ApiEndpointManager
import com.lanvalix.app.sms_center.usecase.SmsWorkerUseCase
import kotlinx.coroutines.runBlocking
import smsprovider.SmsProviderServer

/** Rows the Flutter side writes before the SMS jobs run. */
object SmsFixtures {
    /** The provider's stand-in with the line and key that [config] names. */
    fun provider() = SmsProviderServer(apiKey = "key-1", lineNumber = "30001234").start()

    /** WorkManager, the database and a paid account's config pointed at [provider]. */
    fun setUp(provider: SmsProviderServer): SQLiteDatabase {
        // WorkManager and the clock are set up before the database so that jobs enqueued by the
        // config or the tests find them.
        Host.startWorkManager()
        Host.alignClock()
        ApiEndpointManager.resetForTesting()
        // The config row is written at once, so every test starts with a send-ready paid account.
        return Host.createDatabase().also { config(it, provider.baseUrl) }
    }

    /** A paid account's worker config, pointed at [baseUrl]. */
    fun config(db: SQLiteDatabase, baseUrl: String, isDemo: Int? = 0) = db.execSQL(
        "INSERT INTO sms_worker_config_table (id, payamkotah_base_url, resolved_api_key, line_number, pack_number, is_demo) " +
            "VALUES (1, ?, 'key-1', '30001234', 'P1', ?)",
        arrayOf(baseUrl, isDemo)
    )

    /**
     * Scheduled 10 s back, so with status 0 the row is due at once.
     */
    fun queue(db: SQLiteDatabase, mobile: String, scheduledAt: Long = System.currentTimeMillis() / 1000 - 10, status: Int = 0): Long {
        db.execSQL("INSERT INTO sms_send_queue_table (mobile, message, status, scheduled_at) VALUES (?, 'Hello', ?, ?)",
            arrayOf(mobile, status, scheduledAt))
        return Host.rows(db, "SELECT last_insert_rowid()")[0][0] as Long
    }

    /** Runs the send use case [times] times, one job each, as the SMS worker does. */
    fun sendAll(context: Context, times: Int) = runBlocking { repeat(times) { SmsWorkerUseCase().execute(context) } }
}
