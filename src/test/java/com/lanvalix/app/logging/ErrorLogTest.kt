/*
 * Checks the hesabis/error_log channel of a launched MainActivity against LogsDatabase. logError
 * writes entries in the background, queryLogs filters and sanitizes them, the export methods build
 * support text, and shareText starts a chooser. Because logError returns before its insert lands,
 * tests poll with awaitCount before they query. The maintenance worker and four SMS workers are
 * run directly with TestListenableWorkerBuilder, and the worker status records they leave are then
 * read back. The sanitizer cases call ErrorLogSanitizer without the channel.
 */
package com.lanvalix.app.logging

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import androidx.work.CoroutineWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.lanvalix.app.Host
import com.lanvalix.app.MainActivity
import com.lanvalix.app.sms_center.workers.CampaignStatusSyncWorker
import com.lanvalix.app.sms_center.workers.DailySmsWorker
import com.lanvalix.app.sms_center.workers.DeliveryCheckWorker
import com.lanvalix.app.sms_center.workers.SmsWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The hesabis/error_log channel, the log maintenance and the workers' status records. */
@RunWith(RobolectricTestRunner::class)
class ErrorLogTest {
    private val channel = "hesabis/error_log"
    private lateinit var activity: MainActivity
    /**
     * One day in milliseconds, used to age entries past the 14-day limit.
     */
    private val day = 86_400_000L

    @Before fun setUp() {
        Host.startWorkManager()
        activity = Host.launch().get()
    }

    private fun log(vararg args: Pair<String, Any?>) = Host.call(activity, channel, "logError", mapOf(*args))

    /** Waits for the background insert of logError to land. */
    private fun awaitCount(count: Int) {
        // Polls every 10 ms for at most 10 seconds; if the count never arrives it returns anyway,
        // and the assertions that follow fail.
        val deadline = System.currentTimeMillis() + 10_000
        while (LogsDatabase.queryLogs(null, null, null, null).size < count && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    @Suppress("UNCHECKED_CAST")
    private fun query(vararg args: Pair<String, Any?>) = Host.call(activity, channel, "queryLogs", mapOf(*args)).value as List<Map<String, Any?>>

    @Test fun `logError stores entries that queryLogs filters, newest first, sanitized when asked`() {
        log("module" to "Pos", "feature" to "Print", "source" to "PrintHandler", "message" to "call 09121234567 failed", "exception" to "IOException")
        awaitCount(1)
        // Makes the second entry's createdAt later than the first, so the newest-first order and
        // the from/to filters below can tell the two entries apart.
        Thread.sleep(5)
        log("message" to "no names")
        awaitCount(2)

        val all = query()
        assertEquals(listOf("no names", "call 09121234567 failed"), all.map { it["message"] })
        // Index 1 is the older entry; its mobile number keeps the leading 09, and the rest becomes
        // seven stars.
        assertEquals("call 09******* failed", query("sanitize" to true)[1]["message"])
        // Fields that logError is not given come back as Unknown.
        assertEquals(listOf("Unknown", "Unknown", "Unknown"), listOf("module", "feature", "source").map { all[0][it] })
        assertEquals(listOf("Pos", "Print", "PrintHandler", "IOException"), listOf("module", "feature", "source", "exception").map { all[1][it] })

        val first = all[1]["createdAt"] as Long
        assertEquals(listOf("Pos"), query("module" to "Pos").map { it["module"] })
        assertEquals(listOf("Print"), query("feature" to "Print").map { it["feature"] })
        assertEquals(1, query("limit" to 1).size)
        // Both bounds are inclusive: to equal to the first createdAt keeps only the first entry,
        // and from = first + 1 keeps only the second.
        assertEquals(listOf("Pos"), query("to" to first).map { it["module"] })
        assertEquals(listOf("Unknown"), query("from" to first + 1).map { it["module"] })
    }

    @Test fun `exportForSupport and exportForSupportByIds give the sanitized export text`() {
        log("module" to "Sms", "feature" to "Send", "source" to "Gateway", "message" to "Bearer abc.def-123 token=secret123 for 00989121234567",
            "stackTrace" to "at x (12345678901)")
        awaitCount(1)
        val entry = query().single()
        // Each export entry is the timestamp, module/feature (source), the sanitized message and
        // the stack trace indented two spaces, and then a blank line. Here 00989121234567 becomes
        // 09*******, and the 11-digit run 12345678901 becomes ten stars.
        val text = "[${entry["createdAt"]}] Sms/Send (Gateway)\n  Bearer *** token=*** for 09*******\n  stackTrace: at x (**********)\n\n"
        assertEquals(text, Host.call(activity, channel, "exportForSupport", mapOf("from" to 0L, "to" to Long.MAX_VALUE)).value)
        // A range that ends at 0 holds no entry, so the export is an empty string.
        assertEquals("", Host.call(activity, channel, "exportForSupport", mapOf("to" to 0L)).value)
        // The non-numeric id "x" is sent along with the real id, and the export still holds just
        // that entry.
        assertEquals(text, Host.call(activity, channel, "exportForSupportByIds", mapOf("ids" to listOf(entry["id"], "x"))).value)
        assertEquals("", Host.call(activity, channel, "exportForSupportByIds", mapOf("ids" to listOf(-1L))).value)
        // The stored stack trace keeps its digits; masking happens in the export, not in the
        // database.
        assertEquals("at x (12345678901)", LogsDatabase.queryLogsByIds(listOf(entry["id"] as Long)).single().stackTrace)
    }

    @Test fun `shareText starts a chooser for the text and answers false when nothing can take it`() {
        assertEquals(true, Host.call(activity, channel, "shareText", mapOf("text" to "log text", "title" to "Support")).value)
        val chooser = shadowOf(Host.context).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, "log text", "Support"),
            listOf(send.action, send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_SUBJECT)))

        // With activity checking on, Robolectric refuses to start an activity that nothing
        // resolves, so shareText answers false.
        shadowOf(Host.context).checkActivities(true)
        assertEquals(false, Host.call(activity, channel, "shareText", mapOf("text" to "log text")).value)
    }

    @Test fun `the maintenance drops entries past 14 days, then the oldest past 5000, and records its run`() {
        val now = System.currentTimeMillis()
        // Three entries 15 days old are past the 14-day limit, and 5003 recent ones are three over
        // the 5000 cap. createdAt rises with the index, so entries 0 to 2 are the oldest of these.
        repeat(3) { LogsDatabase.insertError(ErrorLogEntry(createdAt = now - 15 * day, module = "m", feature = "f", source = "old", message = "old")) }
        repeat(5003) { LogsDatabase.insertError(ErrorLogEntry(createdAt = now - 5003 + it, module = "m", feature = "f", source = "s", message = "$it")) }
        // The start already ran it once, as the daily periodic work.
        val runsBefore = LogsDatabase.queryWorkerStatuses().single().runCount
        runBlocking { TestListenableWorkerBuilder<LogsMaintenanceWorker>(Host.context).build().doWork() }

        val left = LogsDatabase.queryLogs(null, null, null, null, limit = 10_000)
        assertEquals(5000, left.size)
        // Entries 0, 1 and 2 were dropped as the oldest, so the oldest one left, last in
        // newest-first order, is "3".
        assertEquals("3", left.last().message)
        val status = Host.call(activity, channel, "queryWorkerStatuses").value as List<*>
        assertEquals(mapOf("workerName" to "logs_maintenance_worker", "lastResult" to "success", "runCount" to runsBefore + 1),
            (status.single() as Map<*, *>).filterKeys { it in setOf("workerName", "lastResult", "runCount") })
    }

    @Test fun `a finish without a start records nothing, a throwing job records exception`() {
        // No start was recorded for ghost, so this finish must not create a row.
        LogsDatabase.recordWorkerFinish("ghost", "success")

        // A database without its tables makes each job's queries throw.
        val file = File(Host.context.filesDir.parent, "databases/baran_database.sqlite")
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).close()
        for (worker in listOf(SmsWorker::class.java, DeliveryCheckWorker::class.java, CampaignStatusSyncWorker::class.java, DailySmsWorker::class.java)) {
            // runCatching catches whatever doWork throws, so each of the four workers must throw
            // rather than return a failure Result.
            val thrown = runCatching {
                runBlocking { (TestListenableWorkerBuilder.from(Host.context, worker).build() as CoroutineWorker).doWork() }
            }
            assertTrue(worker.simpleName, thrown.isFailure)
        }
        val statuses = LogsDatabase.queryWorkerStatuses().filter { it.workerName != "logs_maintenance_worker" }
        // The expected order is alphabetical by worker name, and each worker records its own name,
        // not its class name.
        assertEquals(listOf("campaign_status_sync", "daily_sms_worker", "delivery_check_worker", "sms_send_worker"), statuses.map { it.workerName })
        // Each worker recorded one run, with exception as its result.
        assertTrue(statuses.all { it.lastResult == "exception" && it.runCount == 1 })
        assertFalse(statuses.any { it.workerName == "ghost" })
    }

    @Test fun `the sanitizer masks bearer tokens, token and api-key values, mobiles and long digit runs`() {
        // The cases mark the limits. "token: 12345", with a colon and a space, is left alone,
        // while the api_key= form and the JSON apiKey value are masked. A 9-digit id stays, but a
        // 16-digit card number becomes ten stars. The +98, 0 and 0098 mobile forms all become
        // 09*******.
        val cases = mapOf(
            "Authorization: Bearer eyJ.abc-def" to "Bearer ***",
            "{\"apiKey\": \"abcdef123\"}" to "{\"apiKey\": \"***\"}",
            "api_key=XYZ12345 ok" to "api_key=*** ok",
            "token: 12345" to "token: 12345",
            "+989121234567 / 09121234567 / 00989121234567" to "09******* / 09******* / 09*******",
            "card 6037991234567890 id 123456789" to "card ********** id 123456789",
        )
        // The input doubles as the assertion message, so a failure names the case that broke.
        cases.forEach { (input, masked) -> assertEquals(input, masked, ErrorLogSanitizer.sanitizeText(input)) }
    }
}
