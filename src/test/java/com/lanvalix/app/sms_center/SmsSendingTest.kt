/*
 * Drives the SMS jobs through MainActivity's sms_scheduler_channel and through alarms under
 * Robolectric, with the provider server from SmsFixtures receiving the sends. Each test launches
 * the activity, calls a channel method, then runs or waits on the WorkManager job by tag. It then
 * checks queue and recipient rows, WorkInfo states and the provider's messages. setUp must run
 * first to build the database and a paid account's config pointed at the provider.
 */
package com.lanvalix.app.sms_center

import android.app.AlarmManager
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.work.WorkInfo
import com.lanvalix.app.Host
import com.lanvalix.app.sms_center.receivers.DailySmsAlarmReceiver
import com.lanvalix.app.sms_center.workers.DeliveryCheckWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

/** The SMS jobs through MainActivity's sms_scheduler_channel, against the provider's stand-in. */
@RunWith(RobolectricTestRunner::class)
class SmsSendingTest {
    private lateinit var db: SQLiteDatabase
    private val provider = SmsFixtures.provider()
    private val nowSec get() = System.currentTimeMillis() / 1000

    @Before fun setUp() {
        db = SmsFixtures.setUp(provider)
    }

    @After fun tearDown() { db.close(); provider.stop() }

    @Test fun `triggerSmsWorker sends the due row and the delivery check marks it delivered`() {
        val id = SmsFixtures.queue(db, "09121234567")
        val activity = Host.launch().get()
        Host.call(activity, "sms_scheduler_channel", "triggerSmsWorker")
        // runWaiting runs the enqueued send job, and exactly one run must exist and succeed.
        assertEquals(WorkInfo.State.SUCCEEDED, Host.runWaiting("sms_send_worker").single()!!.state)
        val sent = provider.messages.single()
        // After the send the row has status 3, the provider's message id stored as text, and one
        // attempt.
        assertEquals(listOf(listOf(3L, sent.id.toString(), 1L)),
            Host.rows(db, "SELECT status, message_id, attempt_count FROM sms_send_queue_table WHERE id = ?", id))

        Host.runWaiting("delivery_check")
        // The delivery check moves the row to status 5 with DELIVERED and records one check.
        assertEquals(listOf(listOf(5L, "DELIVERED", 1L)),
            Host.rows(db, "SELECT status, delivery_status, delivery_check_count FROM sms_send_queue_table WHERE id = ?", id))
    }

    @Test fun `the delivery check maps the provider's answers and gives up after five checks`() {
        // Queued to a short number, this row is expected to end as FAILED.
        val failed = SmsFixtures.queue(db, "12345")
        val unknown = SmsFixtures.queue(db, "09121234567")
        val exhausted = SmsFixtures.queue(db, "09121234567")
        val unknown2 = SmsFixtures.queue(db, "09121234567")
        // Four send jobs run, one per row, so each row holds a message id from the provider before
        // some ids are overwritten.
        SmsFixtures.sendAll(Host.context, 4)
        // The provider does not know these ids, so these rows stay pending.
        db.execSQL("UPDATE sms_send_queue_table SET message_id = '999999' WHERE id = ?", arrayOf(unknown))
        db.execSQL("UPDATE sms_send_queue_table SET message_id = '999998' WHERE id = ?", arrayOf(unknown2))
        // Five checks are already done, so the next check gives up with status 7 and UNKNOWN.
        db.execSQL("UPDATE sms_send_queue_table SET delivery_check_count = 5 WHERE id = ?", arrayOf(exhausted))
        Host.launch()
        // Runs one delivery check directly and waits for it, so its writes are finished before the
        // asserts.
        runBlocking { TestListenableWorkerBuilder<DeliveryCheckWorker>(Host.context).build().doWork() }
        val status = { id: Long -> Host.rows(db, "SELECT status, delivery_status FROM sms_send_queue_table WHERE id = ?", id)[0] }
        assertEquals(listOf(6L, "FAILED"), status(failed))
        assertEquals(listOf(4L, "PENDING_CHECK"), status(unknown))
        assertEquals(listOf(4L, "PENDING_CHECK"), status(unknown2))
        assertEquals(listOf(7L, "UNKNOWN"), status(exhausted))
        // The two unknown ids book one more run between them.
        assertEquals(1, Host.workInfos("delivery_check").count { it.state == WorkInfo.State.ENQUEUED })
    }

    @Test fun `triggerCampaignStatusSync maps queue states onto recipients and books itself while any is open`() {
        val delivered = SmsFixtures.queue(db, "09121234567")
        val sent = SmsFixtures.queue(db, "09121234568")
        // Queue status 5 with finalized_at set is expected to give its recipient status 2.
        db.execSQL("UPDATE sms_send_queue_table SET status = 5, finalized_at = 1 WHERE id = ?", arrayOf(delivered))
        // Status 3 with a message id gives the recipient status 1 and that id, and the recipient
        // stays open.
        db.execSQL("UPDATE sms_send_queue_table SET status = 3, message_id = 'm-7' WHERE id = ?", arrayOf(sent))
        for ((customer, job) in listOf(1 to delivered, 2 to sent)) {
            db.execSQL("INSERT INTO campaign_recipient_table (campaign_id, customer_id, run_key, status, queue_job_id) VALUES (1, ?, 'k', 0, ?)", arrayOf(customer, job))
        }
        val activity = Host.launch().get()
        Host.call(activity, "sms_scheduler_channel", "triggerCampaignStatusSync")
        Host.awaitAll("campaign_status_sync")
        assertEquals(listOf(listOf(2L, null), listOf(1L, "m-7")),
            Host.rows(db, "SELECT status, provider_message_id FROM campaign_recipient_table ORDER BY customer_id"))
        // An open recipient makes the sync book another run.
        assertTrue(Host.workInfos("campaign_status_sync").any { it.state == WorkInfo.State.ENQUEUED })

        // Status 6 on the queue row closes the last open recipient with status 3, after which the
        // sync books no further run.
        db.execSQL("UPDATE sms_send_queue_table SET status = 6 WHERE id = ?", arrayOf(sent))
        Host.runWaiting("campaign_status_sync")
        assertEquals(listOf(listOf(2L), listOf(3L)), Host.rows(db, "SELECT status FROM campaign_recipient_table ORDER BY customer_id"))
        assertTrue(Host.workInfos("campaign_status_sync").none { it.state == WorkInfo.State.ENQUEUED })
    }

    @Test fun `the daily sales alarm sends today's totals to the contact and books the next day`() {
        // Enabled at 21:30 and sending to the contact number, with the four placeholders filled
        // from today's invoices.
        db.execSQL("INSERT INTO sms_config_table (id, daily_sales_sms_enabled, daily_sales_sms_time, daily_sales_sms_text, daily_sales_sms_contact) VALUES (1, 1, '21:30', 'Sales {total_sales} in {invoice_count}, cash {cash_total}, card {card_total}', '09120000000')")
        // Two invoices fall today: 1000 plus 10% tax is 1100 with payment method 0, and 2500 plus
        // 10% is 2750 with method 1. The 7000 invoice is three days old and left out. The total is
        // 3850 across 2 invoices.
        db.execSQL("INSERT INTO factor_header_table (customer_id, date, subtotal, tax_percent, payment_method) VALUES (1, ?, 1000, 10, 0), (1, ?, 2500, 10, 1), (1, ?, 7000, 0, 0)",
            arrayOf(nowSec, nowSec, nowSec - 3 * 86400))
        val activity = Host.launch().get()
        val alarms = shadowOf(Host.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        Host.call(activity, "sms_scheduler_channel", "scheduleDailySmsAlarm", mapOf("hour" to 21, "minute" to 30))
        val alarm = alarms.scheduledAlarms.single()
        // Read back in the default zone so the hour and minute match what was passed.
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
        assertEquals(listOf(21, 30), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))
        assertEquals(DailySmsAlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)

        // Fires the alarm as AlarmManager would. Idling the main looper lets the receiver enqueue
        // the worker before awaitAll.
        alarm.operation!!.send()
        ShadowLooper.idleMainLooper()
        Host.awaitAll("daily_sms_worker")
        assertEquals("Sales 3,850 in 2, cash 1,100, card 2,750", provider.messages.single().text)
        // The daily message also goes through the queue: one row for the contact, with status 3
        // after the send and ref_type 1.
        assertEquals(listOf(listOf("09120000000", 3L, 1L)), Host.rows(db, "SELECT mobile, status, ref_type FROM sms_send_queue_table"))
        // The receiver booked the next day's alarm, so the single remaining alarm lies in the
        // future.
        assertTrue(alarms.scheduledAlarms.single().triggerAtMs > System.currentTimeMillis())

        Host.call(activity, "sms_scheduler_channel", "cancelDailySmsAlarm")
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
