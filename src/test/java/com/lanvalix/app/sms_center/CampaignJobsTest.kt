/*
 * Runs each customer-club job end to end under Robolectric. A channel call schedules an alarm, and
 * the fired receiver starts a WorkManager job. That job writes recipient rows, discount codes and
 * send-queue rows, and the SMS worker then delivers to the provider server started for each test.
 * setUp must run first: it builds the database and config through SmsFixtures and adds the
 * business name that fills {BusinessName}.
 */
package com.lanvalix.app.sms_center

import android.database.sqlite.SQLiteDatabase
import com.lanvalix.app.Host
import com.lanvalix.app.sms_center.CampaignFixtures.DAY
import com.lanvalix.app.sms_center.CampaignFixtures.campaign
import com.lanvalix.app.sms_center.CampaignFixtures.customer
import com.lanvalix.app.sms_center.CampaignFixtures.insert
import com.lanvalix.app.sms_center.CampaignFixtures.invoice
import com.lanvalix.app.sms_center.CampaignFixtures.nowSec
import com.lanvalix.app.sms_center.CampaignFixtures.scheduleAndFire
import com.lanvalix.app.sms_center.receivers.BirthdayAlarmReceiver
import com.lanvalix.app.sms_center.receivers.CustomerMetricsAlarmReceiver
import com.lanvalix.app.sms_center.receivers.InactiveCampaignAlarmReceiver
import com.lanvalix.app.sms_center.receivers.LoyalCampaignAlarmReceiver
import com.lanvalix.app.sms_center.usecase.InactivePersianCalendarUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each customer-club job from its channel call through the alarm and the worker to what is sent. */
@RunWith(RobolectricTestRunner::class)
class CampaignJobsTest {
    private lateinit var db: SQLiteDatabase
    private val provider = SmsFixtures.provider()
    /**
     * Matches TEMPLATE filled for the customer who has a number: the full name, an eight-digit
     * code, the 15 percent discount shown as ٪15, an expiry as year/month/day and the business
     * name.
     */
    private val coded = Regex("Sara Ahmadi \\d{8} ٪15 \\d{4}/\\d{2}/\\d{2} Shop")
    /**
     * Today's Persian year and zero-padded month joined by a dash. The monthly run keys end with
     * this value.
     */
    private val month get() = InactivePersianCalendarUtil.todayMonthDay().let { "${it.year}-${"%02d".format(it.month)}" }

    @Before fun setUp() {
        db = SmsFixtures.setUp(provider)
        db.execSQL("INSERT INTO users_table (business_name) VALUES ('Shop')")
    }

    @After fun tearDown() { db.close(); provider.stop() }

    private fun runWorker(tag: String) = Host.awaitAll(tag)

    /**
     * Gives each recipient's customer id, status, run key, whether a discount code is linked (1 or
     * 0) and whether a queue job is linked. Rows are ordered by customer id so the expected lists
     * stay stable.
     */
    private fun recipients() = Host.rows(db,
        "SELECT customer_id, status, run_key, discount_code_id IS NOT NULL, queue_job_id IS NOT NULL FROM campaign_recipient_table ORDER BY customer_id")

    /** The queued message, sent by the SMS worker that the campaign started. */
    private fun sentMessage(): String {
        // single() fails the test unless the run queued exactly one message.
        val queued = Host.rows(db, "SELECT message FROM sms_send_queue_table").single()[0] as String
        Host.runWaiting("sms_send_worker")
        assertEquals(queued, provider.messages.single().text)
        assertEquals("09121234567", provider.messages.single().receptor)
        return queued
    }

    @Test fun `birthday - today's birthdays get a code and a message, one with no number only a row`() {
        campaign(db, type = 1)
        // The spaced +98 form must be normalized for the send to reach the provider.
        val sara = customer(db, "Sara", "Ahmadi", "+98 912 123 4567", CampaignFixtures.bornToday())
        // Has no number, so this customer is expected to get a recipient row with status 5 but no
        // code and no queue job.
        val ali = customer(db, "Ali", null, null, CampaignFixtures.bornToday())
        // Born forty days further into the year, so this customer is not matched today.
        customer(db, "Reza", null, "09121111111", CampaignFixtures.bornToday() + 40 * DAY)
        scheduleAndFire(Host.launch().get(), "scheduleBirthdayAlarm", BirthdayAlarmReceiver::class.java)
        runWorker("birthday_campaign_worker")

        val year = month.substringBefore('-')
        // The birthday run key carries only the Persian year. The inactive and loyal keys carry
        // the year and month.
        assertEquals(listOf(listOf(sara, 0L, "birthday-$year", 1L, 1L), listOf(ali, 5L, "birthday-$year", 0L, 0L)), recipients())
        // Only one code is issued, to the customer with a number, and it may be used once.
        val code = Host.rows(db, "SELECT code, customer_id, max_usage_count FROM discount_code_table").single()
        assertTrue((code[0] as String).matches(Regex("\\d{8}")))
        assertEquals(listOf(sara, 1L), code.drop(1))
        assertTrue(coded.matches(sentMessage()))
    }

    @Test fun `inactive - customers whose last purchase is older than the rule's days`() {
        campaign(db, type = 2, ruleType = 0, rule = """{"inactiveDays": 60}""")
        val sara = customer(db, "Sara", "Ahmadi", "09121234567")
        val reza = customer(db, "Reza", null, "09121111111")
        // Only last_purchase_date in the metrics table is seeded. With inactiveDays 60, a purchase
        // 100 days ago qualifies and one 10 days ago does not.
        insert(db, "INSERT INTO customer_metrics_table (customer_id, last_purchase_date) VALUES (?, ?), (?, ?)",
            sara, nowSec - 100 * DAY, reza, nowSec - 10 * DAY)
        scheduleAndFire(Host.launch().get(), "scheduleInactiveCampaignAlarm", InactiveCampaignAlarmReceiver::class.java)
        runWorker("inactive_campaign_worker")

        assertEquals(listOf(listOf(sara, 0L, "inactive-$month", 1L, 1L)), recipients())
        assertTrue(coded.matches(sentMessage()))
    }

    @Test fun `loyal - customers past the invoice-count threshold in the rule's range`() {
        campaign(db, type = 3, ruleType = 1,
            rule = """{"metric": 0, "threshold": 2, "fromDate": ${nowSec - 30 * DAY}, "toDate": $nowSec}""")
        val sara = customer(db, "Sara", "Ahmadi", "09121234567")
        val reza = customer(db, "Reza", null, "09121111111")
        // Metric 0 counts invoices between fromDate and toDate. Two invoices inside the 30 days
        // reach threshold 2. The other customer has one invoice inside the range and one at 60
        // days, so only one counts and that customer is left out.
        invoice(db, sara, nowSec - DAY, 100.0)
        invoice(db, sara, nowSec - 2 * DAY, 100.0)
        invoice(db, reza, nowSec - DAY, 100.0)
        invoice(db, reza, nowSec - 60 * DAY, 100.0)
        scheduleAndFire(Host.launch().get(), "scheduleLoyalCampaignAlarm", LoyalCampaignAlarmReceiver::class.java)
        runWorker("loyal_campaign_worker")

        assertEquals(listOf(listOf(sara, 0L, "loyal-$month", 1L, 1L)), recipients())
        assertTrue(coded.matches(sentMessage()))
    }

    @Test fun `customer metrics - invoices aggregated per customer, a NULL customer skipped`() {
        // Customer 1 has dates 1000 and 3000, giving last purchase 3000, count 2 and amount 1000 +
        // 2000 = 3000. Customer 2 has a single invoice of 500.
        invoice(db, 1, 1_000, 1000.0)
        invoice(db, 1, 3_000, 2000.0)
        invoice(db, 2, 2_000, 500.0)
        // An invoice with no customer must not produce a metrics row.
        invoice(db, null, 4_000, 9.0)
        // An existing row with count 99 must be replaced by the fresh count of 1, not kept or
        // added to.
        insert(db, "INSERT INTO customer_metrics_table (customer_id, total_purchase_count) VALUES (2, 99)")
        scheduleAndFire(Host.launch().get(), "scheduleCustomerMetricsAlarm", CustomerMetricsAlarmReceiver::class.java)
        runWorker("customer_metrics_refresh_worker")

        assertEquals(listOf(listOf(1L, 3_000L, 2L, 3000.0), listOf(2L, 2_000L, 1L, 500.0)), Host.rows(db,
            "SELECT customer_id, last_purchase_date, total_purchase_count, total_purchase_amount FROM customer_metrics_table ORDER BY customer_id"))
    }

    @Test fun `cashback - triggerCashbackNotifications queues the issued, reminder and expiry-day notices once each`() {
        // No discount and no campaign_message row are written. Cashback messages come from
        // cashback_template_table, one template per kind: 0 issued, 1 reminder, 2 expiry day.
        val id = campaign(db, type = 4, ruleType = 2, rule = """{"reminderDaysBefore": 3}""", discount = false, template = null)
        for ((kind, text) in listOf(0 to "{CustomerName} got {Amount}, balance {Balance}", 1 to "reminder {Amount} until {ExpireDate}", 2 to "expires today {Amount} at {BusinessName}")) {
            insert(db, "INSERT INTO cashback_template_table (campaign_id, kind, template) VALUES (?, ?, ?)", id, kind, text)
        }
        val sara = customer(db, "Sara", "Ahmadi", "09121234567")
        val lot = "INSERT INTO cashback_lot_table (campaign_id, customer_id, status, remaining_amount, issued_at, expires_at) VALUES (?, ?, 0, ?, ?, ?)"
        // Issued a minute ago, so the issued notice (kind 0) is due.
        val issued = insert(db, lot, id, sara, 12000, nowSec - 60, nowSec + 30 * DAY)
        // Expires in two days, inside reminderDaysBefore 3, so the reminder (kind 1) is due.
        val reminder = insert(db, lot, id, sara, 3000, nowSec - 20 * DAY, nowSec + 2 * DAY)
        // Expires later today, so the expiry-day notice (kind 2) is due.
        val expiring = insert(db, lot, id, sara, 500, nowSec - 20 * DAY, CampaignFixtures.todayAt(23, 59, 30))
        val activity = Host.launch().get()
        Host.call(activity, "sms_scheduler_channel", "triggerCashbackNotifications")
        Host.runWaiting("cashback_notification_worker")
        // The second trigger and run must find each notice already recorded and queue nothing new.
        // The three notice rows and three messages below show this.
        Host.call(activity, "sms_scheduler_channel", "triggerCashbackNotifications")
        Host.runWaiting("cashback_notification_worker")

        assertEquals(listOf(listOf(issued, 0L, 0L), listOf(reminder, 1L, 0L), listOf(expiring, 2L, 0L)),
            Host.rows(db, "SELECT lot_id, kind, state FROM cashback_notification_table ORDER BY lot_id"))
        val messages = Host.rows(db, "SELECT message FROM sms_send_queue_table ORDER BY id").map { it[0] }
        // The balance is the customer's remaining amount across the three lots, 12,000 + 3,000 +
        // 500 = 15,500, written with thousands separators.
        assertEquals("Sara Ahmadi got 12,000, balance 15,500", messages[0])
        assertTrue((messages[1] as String).matches(Regex("reminder 3,000 until \\d{4}/\\d{2}/\\d{2}")))
        assertEquals("expires today 500 at Shop", messages[2])
        // One send run per queued message.
        assertEquals(3, Host.workInfos("sms_send_worker").size)
    }
}
