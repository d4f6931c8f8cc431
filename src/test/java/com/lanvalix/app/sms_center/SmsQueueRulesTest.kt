/*
 * Exercises the SMS send queue below the worker level. It covers claiming and retry bookkeeping in
 * SmsQueueRepository, SmsWorkerUseCase against the config and demo gates, RealSmsGateway against
 * the provider server and a plain HTTP server, and DemoSmsLimiter. setUp resets ApiEndpointManager
 * and creates the database but writes no config, so each test adds the config it needs. row()
 * reads chosen columns of one queue row, and execute() runs one send job.
 */
package com.lanvalix.app.sms_center

import android.database.sqlite.SQLiteDatabase
import com.lanvalix.app.Host
import com.lanvalix.app.network.ApiEndpointManager
import com.lanvalix.app.sms_center.data.DemoSmsLimiter
import com.lanvalix.app.sms_center.data.SmsQueueRepository
import com.lanvalix.app.sms_center.data.SmsSendPermission
import com.lanvalix.app.sms_center.data.SmsWorkerConfigReader
import com.lanvalix.app.sms_center.gateway.RealSmsGateway
import com.lanvalix.app.sms_center.gateway.SmsGatewayResult
import com.lanvalix.app.sms_center.usecase.SmsWorkerUseCase
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

/** The rules the SMS send job rests on: claiming, retries, the config and demo gates, the gateway. */
@RunWith(RobolectricTestRunner::class)
class SmsQueueRulesTest {
    private lateinit var db: SQLiteDatabase
    private val provider = SmsFixtures.provider()
    private val nowSec get() = System.currentTimeMillis() / 1000

    @Before fun setUp() {
        ApiEndpointManager.resetForTesting()
        db = Host.createDatabase()
    }

    @After fun tearDown() { db.close(); provider.stop() }

    private fun row(id: Long, columns: String) = Host.rows(db, "SELECT $columns FROM sms_send_queue_table WHERE id = ?", id)[0]

    private fun execute() = runBlocking { SmsWorkerUseCase().execute(Host.context) }

    @Test fun `only due rows are claimed, canceled rows never, and a claimed row not twice`() {
        // Due 100 seconds ago, with status 0.
        val due = SmsFixtures.queue(db, "09121234567", scheduledAt = nowSec - 100)
        // Due in ten minutes, so it cannot be claimed yet.
        SmsFixtures.queue(db, "09121234567", scheduledAt = nowSec + 600)
        val canceled = SmsFixtures.queue(db, "09121234567", scheduledAt = nowSec - 200)
        db.execSQL("UPDATE sms_send_queue_table SET canceled_at = 1 WHERE id = ?", arrayOf(canceled))
        // Status 8 marks a retry. Such a row can be claimed only once next_attempt_at has passed,
        // so this one stays.
        val retryLater = SmsFixtures.queue(db, "09121234567", scheduledAt = nowSec - 300, status = 8)
        db.execSQL("UPDATE sms_send_queue_table SET next_attempt_at = ? WHERE id = ?", arrayOf(nowSec + 600, retryLater))
        val retryNow = SmsFixtures.queue(db, "09121234567", scheduledAt = nowSec - 50, status = 8)
        db.execSQL("UPDATE sms_send_queue_table SET next_attempt_at = ? WHERE id = ?", arrayOf(nowSec - 1, retryNow))

        assertEquals(due.toInt(), SmsQueueRepository.claimNextJob(db, "w1")!!.id)
        // Claiming sets status 1 and the worker tag, and that status is what keeps a later claim
        // from taking the row again.
        assertEquals(listOf(1L, "w1"), row(due, "status, worker_tag"))
        assertEquals(retryNow.toInt(), SmsQueueRepository.claimNextJob(db, "w2")!!.id)
        // What is left is the future row, the canceled row, the retry not yet due and the two
        // claimed rows. None of them may be claimed.
        assertNull(SmsQueueRepository.claimNextJob(db, "w3"))
    }

    @Test fun `a failed send backs off 1, 5, 15 and 60 minutes and fails for good at four attempts`() {
        val id = SmsFixtures.queue(db, "09121234567")
        // attempts is the count before this failure. The delay grows through 60, 300, 900 and 3600
        // seconds, and the count becomes attempts + 1.
        for ((attempts, delay) in listOf(0 to 60L, 1 to 300L, 2 to 900L, 3 to 3600L)) {
            SmsQueueRepository.markFailedRetry(db, id.toInt(), "boom", attempts)
            val (status, next, count) = row(id, "status, next_attempt_at, attempt_count")
            assertEquals(8L, status)
            // Allows two seconds of slack for the clock moving between the call and this read.
            assertTrue(Math.abs(next as Long - nowSec - delay) <= 2)
            assertEquals(attempts + 1L, count)
        }
        SmsFixtures.config(db, provider.baseUrl)
        // Makes the retry due so the send job picks it up. At attempt_count 4 the job must give up
        // with status 9 instead of sending.
        db.execSQL("UPDATE sms_send_queue_table SET next_attempt_at = 0 WHERE id = ?", arrayOf(id))
        execute()
        assertEquals(listOf(9L, "max_attempts_reached"), row(id, "status, last_error"))
        assertTrue(provider.messages.isEmpty())
    }

    @Test fun `a config that isn't ready hands the job back`() {
        val id = SmsFixtures.queue(db, "09121234567")
        // No resolved_api_key, pack_number or is_demo is set, so the config is not ready.
        db.execSQL("INSERT INTO sms_worker_config_table (id, payamkotah_base_url, line_number) VALUES (1, ?, '30001234')", arrayOf(provider.baseUrl))
        assertFalse(execute().success)
        // The job goes back to the retry state with attempt_count still 0, so an unready config
        // does not use up an attempt.
        assertEquals(listOf(8L, "config_not_ready", 0L), row(id, "status, last_error, attempt_count"))
    }

    @Test fun `gateway failures - HTTP error, isSuccess false, a body that isn't JSON`() {
        SmsFixtures.config(db, provider.baseUrl)
        val id = SmsFixtures.queue(db, "09121234567")
        // The provider rejects the key with HTTP 401. This is recorded as http_401 and counted as
        // one attempt.
        db.execSQL("UPDATE sms_worker_config_table SET resolved_api_key = 'wrong'")
        execute()
        assertEquals(listOf(8L, "http_401", 1L), row(id, "status, last_error, attempt_count"))

        val config = SmsWorkerConfigReader.read(db)!!
        val gateway = RealSmsGateway()
        // The key is fixed but the line is wrong. The provider answers with isSuccess false, and
        // its message becomes the failure reason.
        val badLine = gateway.send("09121234567", "Hi", 1, config.copy(resolvedApiKey = "key-1", lineNumber = "999"))
        assertEquals(SmsGatewayResult.Failure("unknown line number"), badLine)

        // Port 0 takes a free port. The server answers every path with 200 and the two-byte body
        // OK.
        val plain = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, 2); it.responseBody.use { out -> out.write("OK".toByteArray()) } }
            start()
        }
        try {
            val notJson = gateway.send("09121234567", "Hi", 1,
                config.copy(payamkotahBaseUrl = "http://127.0.0.1:${plain.address.port}/", resolvedApiKey = "key-1"))
            assertTrue(notJson is SmsGatewayResult.Failure)
        } finally {
            plain.stop(0)
        }
    }

    @Test fun `the demo plan - unknown is denied, a fresh cached remain less in-flight rows decides, no server denies`() {
        // An is_demo of null means the plan is unknown, which denies the send.
        SmsFixtures.config(db, provider.baseUrl, isDemo = null)
        val id = SmsFixtures.queue(db, "09121234567")
        execute()
        assertEquals(listOf(8L, "denied_demo_status_unknown"), row(id, "status, last_error"))

        // Caches 3 remaining sends as fresh. Queue rows in status 1 and 2 count against this,
        // while the denied row in status 8 does not.
        db.execSQL("UPDATE sms_worker_config_table SET is_demo = 1, demo_remain = 3, demo_checked_at = ?", arrayOf(nowSec))
        repeat(2) { SmsFixtures.queue(db, "09121234567", status = 1) }
        // 3 remaining less 2 in flight leaves 1, so the send is allowed.
        assertEquals(SmsSendPermission.Allowed, DemoSmsLimiter.canSend(db, SmsWorkerConfigReader.read(db)!!))
        SmsFixtures.queue(db, "09121234567", status = 2)
        // With one more row in flight, 3 - 3 = 0, so the send is denied.
        assertEquals(SmsSendPermission.Denied("demo_limit_reached"), DemoSmsLimiter.canSend(db, SmsWorkerConfigReader.read(db)!!))

        // A stale cache asks the trial server, which can't be reached here.
        db.execSQL("UPDATE sms_worker_config_table SET demo_checked_at = ?", arrayOf(nowSec - 60))
        // Makes the denied row due again so the next job reaches the demo check.
        db.execSQL("UPDATE sms_send_queue_table SET status = 0, next_attempt_at = NULL WHERE id = ?", arrayOf(id))
        execute()
        assertEquals(listOf(8L, "denied_demo_check_failed"), row(id, "status, last_error"))
        assertTrue(provider.messages.isEmpty())
    }
}
