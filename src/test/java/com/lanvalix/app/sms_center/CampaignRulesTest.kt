/*
 * Checks the customer-club rules one at a time rather than through alarms. It covers the Persian
 * calendar and leap-day birthday match, the four mobile normalizers and the message builders. It
 * also covers run-key idempotency and skip rules, cashback notice windows, dry runs, and how the
 * workers fail and retry. Most tests call the use cases directly with runBlocking on a database
 * from Host.createDatabase(), so rows and results can be checked at once. setUp starts WorkManager
 * and aligns the clock before each test.
 */
package com.lanvalix.app.sms_center

import android.database.sqlite.SQLiteDatabase
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.lanvalix.app.Host
import com.lanvalix.app.logging.LogsDatabase
import com.lanvalix.app.sms_center.CampaignFixtures.DAY
import com.lanvalix.app.sms_center.CampaignFixtures.campaign
import com.lanvalix.app.sms_center.CampaignFixtures.customer
import com.lanvalix.app.sms_center.CampaignFixtures.insert
import com.lanvalix.app.sms_center.CampaignFixtures.invoice
import com.lanvalix.app.sms_center.CampaignFixtures.nowSec
import com.lanvalix.app.sms_center.usecase.BirthdayCampaignUseCase
import com.lanvalix.app.sms_center.usecase.BirthdayMobileNormalizer
import com.lanvalix.app.sms_center.usecase.BirthdayPersianCalendarUtil
import com.lanvalix.app.sms_center.usecase.BirthdaySmsMessageBuilder
import com.lanvalix.app.sms_center.usecase.CashbackMobileNormalizer
import com.lanvalix.app.sms_center.usecase.CashbackNotificationUseCase
import com.lanvalix.app.sms_center.usecase.CashbackSmsMessageBuilder
import com.lanvalix.app.sms_center.usecase.CustomerMetricsRefreshUseCase
import com.lanvalix.app.sms_center.usecase.InactiveCampaignUseCase
import com.lanvalix.app.sms_center.usecase.InactiveMobileNormalizer
import com.lanvalix.app.sms_center.usecase.InactiveSmsMessageBuilder
import com.lanvalix.app.sms_center.usecase.LoyalCampaignUseCase
import com.lanvalix.app.sms_center.usecase.LoyalMobileNormalizer
import com.lanvalix.app.sms_center.usecase.LoyalSmsMessageBuilder
import com.lanvalix.app.sms_center.workers.BirthdayCampaignWorker
import com.lanvalix.app.sms_center.workers.CashbackNotificationWorker
import com.lanvalix.app.sms_center.workers.CustomerMetricsRefreshWorker
import com.lanvalix.app.sms_center.workers.InactiveCampaignWorker
import com.lanvalix.app.sms_center.workers.LoyalCampaignWorker
import com.lanvalix.app.sms_center.workers.isBirthdayMatch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The rules the customer-club jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class CampaignRulesTest {
    @Before fun setUp() {
        Host.startWorkManager()
        Host.alignClock()
    }

    @Test fun `the leap rule and the Persian date conversion`() {
        // 2024-03-20 12:00 UTC is Nowruz, 1 Farvardin 1403, in any zone within 12 hours of UTC;
        // 1403 ends on 30 Esfand, 1402 on 29.
        assertEquals(BirthdayPersianCalendarUtil.MonthDay(1403, 1, 1), BirthdayPersianCalendarUtil.fromEpochSeconds(1_710_936_000))
        assertTrue(BirthdayPersianCalendarUtil.isLeapYear(1403))
        assertFalse(BirthdayPersianCalendarUtil.isLeapYear(1402))
        // The arguments are today's month and day, a leap flag, then the birth month and day. A
        // birthday on 12/30 is matched on 12/29 only when the flag is false, and on 12/30 when it
        // is true.
        assertTrue(isBirthdayMatch(12, 29, false, 12, 30))
        assertFalse(isBirthdayMatch(12, 29, true, 12, 30))
        assertTrue(isBirthdayMatch(12, 30, true, 12, 30))
        // A birthday on 11/30 is not moved to 12/29, and an earlier birthday is not matched on a
        // later day.
        assertFalse(isBirthdayMatch(12, 29, false, 11, 30))
        assertFalse(isBirthdayMatch(1, 2, false, 1, 1))
    }

    @Test fun `the mobile normalizers take Persian and Arabic digits and country codes, and nothing else`() {
        // All four normalizers must agree, so one list of inputs is checked against each of them.
        val normalizers = listOf<(String?) -> String?>(BirthdayMobileNormalizer::normalize, CashbackMobileNormalizer::normalize,
            InactiveMobileNormalizer::normalize, LoyalMobileNormalizer::normalize)
        // Persian digits, Arabic-Indic digits, the +98 and 0098 prefixes, a missing leading zero,
        // and spaces, dashes and padding all reduce to the same eleven-digit form.
        val good = listOf("۰۹۱۲۱۲۳۴۵۶۷", "٠٩١٢١٢٣٤٥٦٧", "+98 912 123 4567", "00989121234567", "9121234567", " 0912-123-4567 ")
        // These must be rejected: null, empty, letters, too few digits, a ten-digit number
        // starting 08, twelve digits and a foreign country code.
        val bad = listOf(null, "", "abc", "12345", "0812345678", "091212345678", "+1 912 123 4567")
        for (normalize in normalizers) {
            // The input is passed as the assertion message so a failure names it.
            good.forEach { assertEquals(it, "09121234567", normalize(it)) }
            bad.forEach { assertEquals(it, null, normalize(it)) }
        }
    }

    @Test fun `the message builders fill every placeholder and format the numbers`() {
        val template = "{CustomerName}|{DiscountCode}|{ExpireDate}|{BusinessName}|{DiscountValue}|{MinPurchaseAmount}|{MaxDiscountAmount}|{MaxUsageCount}"
        val builders = listOf(BirthdaySmsMessageBuilder::build, InactiveSmsMessageBuilder::build, LoyalSmsMessageBuilder::build)
        for (build in builders) {
            // The arguments are template, name, code, expiry in milliseconds, business, discount
            // kind, value, minimum purchase and maximum discount. Kind 0 shows the value as a
            // rounded percent, so 15.6 becomes ٪16. Amounts are rounded and grouped, so 50,000.5
            // becomes 50,001. {MaxUsageCount} is filled with 1.
            assertEquals("Sara|12345678|1403/01/01|Shop|٪16|1,250,000|50,001|1",
                build(template, "Sara", "12345678", 1_710_936_000_000, "Shop", 0, 15.6, 1_250_000.4, 50_000.5))
            assertEquals("Sara|12345678||||||1",
                build(template, "Sara", "12345678", null, null, 0, 15.6, null, null).replace("٪16", ""))
            // Kind 1 shows the value as a grouped amount with no percent sign.
            assertTrue(build("{DiscountValue}", "", "", null, null, 1, 20_000.0, null, null) == "20,000")
        }
        assertEquals("Sara 12,000 / 1,500,000 1403/01/01 ",
            CashbackSmsMessageBuilder.build("{CustomerName} {Amount} / {Balance} {ExpireDate} {BusinessName}", "Sara", 12_000, 1_500_000, 1_710_936_000, null))
    }

    private fun count(db: SQLiteDatabase, table: String) = Host.rows(db, "SELECT COUNT(*) FROM $table")[0][0]

    @Test fun `a second run with the same run key writes nothing, a campaign missing discount, rule or template is skipped`() {
        val db = Host.createDatabase()
        // Campaign ids run from 1 to 6 in insert order. Each odd id is complete. Each even id
        // lacks a template, a rule or a discount and must be skipped.
        campaign(db, type = 1)
        campaign(db, type = 1, template = null)
        campaign(db, type = 2, ruleType = 0, rule = """{"inactiveDays": 1}""")
        campaign(db, type = 2, ruleType = 0, rule = null)
        // Metric 1 with threshold 500: the single invoice of 600 is expected to qualify.
        campaign(db, type = 3, ruleType = 1, rule = """{"metric": 1, "threshold": 500, "fromDate": 0, "toDate": $nowSec}""")
        campaign(db, type = 3, ruleType = 1, rule = """{"metric": 1, "threshold": 500, "fromDate": 0, "toDate": $nowSec}""", discount = false)
        // One customer fits all three complete campaigns: born today, last purchase 5 days ago
        // against inactiveDays 1, and the 600 invoice.
        val sara = customer(db, "Sara", null, "09121234567", CampaignFixtures.bornToday())
        insert(db, "INSERT INTO customer_metrics_table (customer_id, last_purchase_date) VALUES (?, ?)", sara, nowSec - 5 * DAY)
        invoice(db, sara, nowSec - DAY, 600.0)

        // Both passes must end with the same rows, because the second run has the same run keys
        // and writes no second recipient, code or queue row.
        repeat(2) {
            runBlocking {
                BirthdayCampaignUseCase().execute(Host.context)
                InactiveCampaignUseCase().execute(Host.context)
                LoyalCampaignUseCase().execute(Host.context)
            }
            assertEquals(listOf(listOf(1L), listOf(3L), listOf(5L)), Host.rows(db, "SELECT campaign_id FROM campaign_recipient_table ORDER BY campaign_id"))
            assertEquals(3L, count(db, "discount_code_table"))
            assertEquals(3L, count(db, "sms_send_queue_table"))
        }
    }

    @Test fun `cashback - issued only within three days, reminders in their window, spent and number-less lots skipped, kinds without a template or reminder days skipped`() {
        val db = Host.createDatabase()
        val id = campaign(db, type = 4, ruleType = 2, rule = """{"reminderDaysBefore": 3}""", discount = false, template = null)
        // Templates exist for kinds 0 and 1 only, with none for the expiry day.
        insert(db, "INSERT INTO cashback_template_table (campaign_id, kind, template) VALUES (?, 0, 'issued'), (?, 1, 'reminder')", id, id)
        val sara = customer(db, "Sara", null, "09121234567")
        // A mobile that no normalizer accepts.
        val noNumber = customer(db, "Ali", null, "none")
        val lot = "INSERT INTO cashback_lot_table (campaign_id, customer_id, status, remaining_amount, issued_at, expires_at) VALUES (?, ?, ?, ?, ?, ?)"
        insert(db, lot, id, sara, 0, 100, nowSec - 4 * DAY, nowSec + 30 * DAY)        // issued too long ago
        // Remaining amount 0.
        val spent = insert(db, lot, id, sara, 0, 0, nowSec - DAY, nowSec + 30 * DAY)
        // Status 1 rather than 0.
        val closed = insert(db, lot, id, sara, 1, 100, nowSec - DAY, nowSec + 30 * DAY)
        val unreachable = insert(db, lot, id, noNumber, 0, 100, nowSec - DAY, nowSec + 30 * DAY)
        insert(db, lot, id, sara, 0, 100, nowSec - 9 * DAY, nowSec + 5 * DAY)         // reminder not yet due
        insert(db, lot, id, sara, 0, 100, nowSec - 9 * DAY, CampaignFixtures.todayAt(23, 59, 30)) // expiry day: no template
        // Nothing is queued, so recordsProcessed is 0 even though notice rows are written.
        val result = runBlocking { CashbackNotificationUseCase().execute(Host.context) }
        assertEquals(0, result.recordsProcessed)
        // Only the three open-window lots issued a day ago get an issued (kind 0) row: the spent
        // and closed lots with state 2, and the unreachable one with state 1. The other lots get
        // no row at all.
        assertEquals(listOf(listOf(spent, 0L, 2L), listOf(closed, 0L, 2L), listOf(unreachable, 0L, 1L)),
            Host.rows(db, "SELECT lot_id, kind, state FROM cashback_notification_table ORDER BY lot_id"))

        // With reminderDaysBefore 0, a lot expiring tomorrow gets no reminder and nothing is
        // queued.
        db.execSQL("UPDATE campaign_rule_table SET params_json = '{\"reminderDaysBefore\": 0}'")
        insert(db, lot, id, sara, 0, 100, nowSec - 9 * DAY, nowSec + DAY)
        assertEquals(0, runBlocking { CashbackNotificationUseCase().execute(Host.context) }.recordsProcessed)
        assertEquals(0L, count(db, "sms_send_queue_table"))
    }

    @Test fun `dryRun counts what execute would do and leaves the database as it was`() {
        val db = Host.createDatabase()
        // There is one item for each job to find: a birthday, an inactive and a loyal match, an
        // issued cashback lot, an invoice for the metrics refresh, and a due queue row for the
        // send job.
        campaign(db, type = 1)
        campaign(db, type = 2, ruleType = 0, rule = """{"inactiveDays": 1}""")
        campaign(db, type = 3, ruleType = 1, rule = """{"metric": 0, "threshold": 1, "fromDate": 0, "toDate": $nowSec}""")
        val cashback = campaign(db, type = 4, ruleType = 2, rule = "{}", discount = false, template = null)
        insert(db, "INSERT INTO cashback_template_table (campaign_id, kind, template) VALUES (?, 0, 'issued')", cashback)
        val sara = customer(db, "Sara", null, "09121234567", CampaignFixtures.bornToday())
        insert(db, "INSERT INTO customer_metrics_table (customer_id, last_purchase_date) VALUES (?, ?)", sara, nowSec - 5 * DAY)
        invoice(db, sara, nowSec - DAY, 600.0)
        insert(db, "INSERT INTO cashback_lot_table (campaign_id, customer_id, status, remaining_amount, issued_at, expires_at) VALUES (?, ?, 0, 100, ?, ?)",
            cashback, sara, nowSec - 60, nowSec + 30 * DAY)
        SmsFixtures.queue(db, "09121234567")
        val before = CampaignFixtures.snapshot(db)
        runBlocking {
            for (result in listOf(BirthdayCampaignUseCase().dryRun(Host.context), InactiveCampaignUseCase().dryRun(Host.context),
                LoyalCampaignUseCase().dryRun(Host.context), CashbackNotificationUseCase().dryRun(Host.context),
                CustomerMetricsRefreshUseCase().dryRun(Host.context), com.lanvalix.app.sms_center.usecase.SmsWorkerUseCase().dryRun(Host.context))) {
                // Each dry run must succeed, mark itself as a dry run and count exactly one
                // record. result.toString() serves as the failure message.
                assertTrue(result.toString(), result.success && result.isDryRun && result.recordsProcessed == 1)
            }
        }
        assertEquals(before, CampaignFixtures.snapshot(db))
    }

    @Test fun `the workers log a failed run and retry only what is retryable, up to three times`() {
        Host.launch()
        // Builds the worker directly with a chosen run attempt count and runs doWork()
        // synchronously, without WorkManager scheduling.
        fun run(worker: Class<out CoroutineWorker>, attempt: Int = 0) = runBlocking {
            (TestListenableWorkerBuilder.from(Host.context, worker).setRunAttemptCount(attempt).build() as CoroutineWorker).doWork()
        }
        // No database yet: the cashback worker's open failure is retryable, the others' are not.
        assertEquals(ListenableWorker.Result.retry(), run(CashbackNotificationWorker::class.java, attempt = 2))
        // At attempt 3 the same failure is final, so retries stop after three.
        assertEquals(ListenableWorker.Result.failure(), run(CashbackNotificationWorker::class.java, attempt = 3))
        for (worker in listOf(BirthdayCampaignWorker::class.java, InactiveCampaignWorker::class.java,
            LoyalCampaignWorker::class.java, CustomerMetricsRefreshWorker::class.java)) {
            assertEquals(ListenableWorker.Result.failure(), run(worker))
        }
        // Six failed runs are logged: two from the cashback worker and one from each of the other
        // four workers.
        assertEquals(6, LogsDatabase.queryLogs(null, null, "BackgroundWorker", "CustomerClub").size)
        assertEquals("failure", LogsDatabase.queryWorkerStatuses().single { it.workerName == "cashback_notification_worker" }.lastResult)
    }
}
