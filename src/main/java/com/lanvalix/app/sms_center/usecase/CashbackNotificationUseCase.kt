/*
 * For the one active cashback campaign, finds cashback lots due for an ISSUED, REMINDER or
 * EXPIRY_DAY message, renders each lot's text from the campaign template and writes a recipient
 * row plus an SMS queue row. execute opens the database, checks the tables, loads the campaign
 * rule, templates and business name, then passes each lot from selectLots to processLot in its own
 * transaction. A row in cashback_notification_table per lot and kind, and a run_key per recipient,
 * stop later runs from queuing the same message again. After every lot is handled, the SMS worker
 * is started once per queued message. dryRun runs the same lot queries but only counts the lots
 * and writes nothing.
 */
package com.lanvalix.app.sms_center.usecase

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.lanvalix.app.sms_center.data.AppSqliteHelper
import com.lanvalix.app.sms_center.data.CampaignRecipientStatus
import com.lanvalix.app.sms_center.data.SmsJobStatus
import com.lanvalix.app.sms_center.workers.enqueueSmsWorker
import java.util.Calendar
import org.json.JSONObject

/**
 * Cashback notification enqueue worker.
 *
 * For the active cashback campaign: scan lots for three notification kinds (ISSUED / REMINDER /
 * EXPIRY_DAY), render the template and enqueue an SMS via
 * `campaign_recipient_table` → `sms_send_queue_table` (`ref_type = 2`).
 * A lot is notified at most once per kind (tracked in `cashback_notification_table`).
 *
 * One transaction per lot; one SMS worker trigger per queued message.
 */
class CashbackNotificationUseCase(
    private val openDb: (Context) -> SQLiteDatabase = { AppSqliteHelper.open(it) },
    private val triggerSmsWorker: (Context) -> Unit = { enqueueSmsWorker(it) },
) {

    // The KIND values are the integers stored in the kind column of both the template and
    // notification tables, so getTemplates and selectLots match on them directly.
    companion object {
        private const val KIND_ISSUED = 0
        private const val KIND_REMINDER = 1
        private const val KIND_EXPIRY = 2

        // notification.state values
        private const val STATE_QUEUED = 0
        /**
         * The notification state records how the lot ended for that kind; a stored row of any
         * state keeps the lot out of later scans for that kind.
         */
        private const val STATE_SKIPPED_NO_MOBILE = 1
        private const val STATE_SKIPPED_NOT_NEEDED = 2

        // cashback_lot.status & campaign constants
        private const val LOT_ACTIVE = 0
        /**
         * LOT_ACTIVE matches the literal status = 0 used in the SQL of selectLots and getBalance,
         * so both must change together.
         */
        private const val CAMPAIGN_TYPE_CASHBACK = 4
        private const val CAMPAIGN_STATUS_ACTIVE = 1
        private const val RULE_TYPE_CASHBACK = 2
        private const val REF_TYPE_CUSTOMER_CLUB_CAMPAIGN = 2

        // ISSUED catch-up window: lots issued within the last 3 days.
        private const val ISSUED_CATCH_UP_SEC: Long = 3 * 24 * 60 * 60

        // Reminder default lead time when the campaign rule omits reminderDaysBefore.
        private const val DEFAULT_REMINDER_DAYS = 3
    }

    private val tag = "CashbackNotification"

    // Opens, checks and queries the same way as execute but never inserts, so the counts ignore
    // missing templates and missing mobiles. They are only the lots that execute would scan. The
    // reminder count is zero when the campaign's lead time is zero or negative.
    suspend fun dryRun(context: Context): WorkerRunResult {
        val db = try {
            openDb(context)
        } catch (e: Exception) {
            return WorkerRunResult(false, 0, "DB open failed: ${e.message}", isDryRun = true)
        }
        return try {
            if (!cashbackTablesExist(db)) {
                return WorkerRunResult(true, 0, "cashback tables absent", isDryRun = true)
            }
            val campaign = getActiveCampaign(db) ?: return WorkerRunResult(
                true, 0, "No active cashback campaign", isDryRun = true,
            )
            val now = Window.now()
            var total = 0
            val issuedCount = selectLots(db, campaign.id, KIND_ISSUED, now).size
            total += issuedCount
            val reminderCount = if (campaign.reminderDaysBefore > 0) {
                selectLots(db, campaign.id, KIND_REMINDER, now, campaign.reminderDaysBefore).size
            } else 0
            total += reminderCount
            val expiryCount = selectLots(db, campaign.id, KIND_EXPIRY, now).size
            total += expiryCount
            WorkerRunResult(
                true, recordsProcessed = total,
                message = "issued=$issuedCount reminder=$reminderCount expiryDay=$expiryCount",
                isDryRun = true,
            )
        } catch (e: Exception) {
            WorkerRunResult(false, 0, e.message, isDryRun = true)
        } finally {
            if (db.isOpen) db.close()
        }
    }

    // Only a failure to open the database is marked retryable. Any other exception from doExecute
    // returns a plain failure, and the database is closed in every case.
    suspend fun execute(context: Context): WorkerRunResult {
        val db: SQLiteDatabase = try { openDb(context) } catch (e: Exception) {
            Log.e(tag, "DB open failed: ${e.message}", e)
            // retryable marks a run where no lots could be scanned because the database could not
            // be opened; the worker retries it.
            return WorkerRunResult(false, 0, "DB open failed: ${e.message}", retryable = true)
        }
        return try { doExecute(db, context) } catch (e: Exception) {
            Log.e(tag, "execute error: ${e.message}", e)
            WorkerRunResult(false, 0, e.message)
        } finally { if (db.isOpen) db.close() }
    }

    // Succeeds with zero records when the tables or the campaign are missing. recordsProcessed
    // counts only queued messages, not skipped ones.
    private fun doExecute(db: SQLiteDatabase, context: Context): WorkerRunResult {
        if (!cashbackTablesExist(db)) {
            return WorkerRunResult(true, 0, "cashback tables absent")
        }
        val campaign = getActiveCampaign(db) ?: return WorkerRunResult(
            true, 0, "No active cashback campaign",
        )
        val templates = getTemplates(db, campaign.id)
        val businessName = getBusinessName(db)
        val now = Window.now()

        var totalQueued = 0
        var totalSkipped = 0

        // Process each kind in order: ISSUED → REMINDER → EXPIRY.
        val kindPlan = buildList {
            // The order in this list is the order in which kinds are processed. A lot due for
            // several kinds in one run gets each message in turn, because each kind has its own
            // notification row.
            add(KIND_ISSUED to 0)
            if (campaign.reminderDaysBefore > 0) add(KIND_REMINDER to campaign.reminderDaysBefore)
            add(KIND_EXPIRY to 0)
        }
        for ((kind, reminderDays) in kindPlan) {
            // The template map is keyed by kind. A kind with no template or a blank one is skipped
            // entirely, and its lots stay unmarked, so they are picked up once a template exists.
            val tpl = templates[kind]
            if (tpl.isNullOrBlank()) {
                Log.w(tag, "No template for kind=$kind campaign=${campaign.id} -> skip kind")
                continue
            }
            val lots = selectLots(db, campaign.id, kind, now, reminderDays)
            for (lot in lots) {
                try {
                    // A lot that throws is logged and not counted. Its transaction rolls back, so
                    // no notification row stays behind and the next run retries it.
                    val outcome = processLot(db, campaign.id, lot, kind, tpl, businessName, now)
                    when (outcome) {
                        Outcome.QUEUED -> totalQueued++
                        Outcome.SKIPPED -> totalSkipped++
                        Outcome.ALREADY_DONE -> { /* idempotent re-run */ }
                    }
                } catch (e: Exception) {
                    Log.e(tag, "lotId=${lot.id} kind=$kind error: ${e.message}", e)
                }
            }
        }
        // The worker is triggered only after every lot transaction has ended, so each queued row
        // is already committed when the worker starts.
        repeat(totalQueued) { triggerSmsWorker(context) }
        Log.d(tag, "finished — queued=$totalQueued skipped=$totalSkipped")
        return WorkerRunResult(
            success = true, recordsProcessed = totalQueued,
            message = "queued=$totalQueued skipped=$totalSkipped",
        )
    }

    private enum class Outcome { QUEUED, SKIPPED, ALREADY_DONE }

    // -------------------------------------------------------------------------

    private fun processLot(
        db: SQLiteDatabase,
        campaignId: Int,
        lot: LotRow,
        kind: Int,
        template: String,
        businessName: String?,
        now: Window,
    ): Outcome {
        // Every write for this lot and kind happens inside this transaction. Any exception before
        // setTransactionSuccessful undoes the notification row as well.
        db.beginTransaction()
        try {
            // The notification row is inserted first as the claim on this lot and kind. If the
            // insert is ignored, the result is -1 and the lot counts as already done.
            val notificationId = ContentValues().apply {
                put("lot_id", lot.id)
                put("kind", kind)
                put("state", STATE_QUEUED)
                put("created_at", now.nowSec)
            }.let { db.insertWithOnConflict("cashback_notification_table", null, it, SQLiteDatabase.CONFLICT_IGNORE) }
            if (notificationId == -1L) {
                db.setTransactionSuccessful()
                return Outcome.ALREADY_DONE
            }

            // ISSUED lots are not status-filtered by the query: skip lots no longer open or fully spent.
            if (kind == KIND_ISSUED && (lot.status != LOT_ACTIVE || lot.remaining <= 0)) {
                // An ISSUED lot that is closed or spent is marked not needed. This way it is not
                // scanned again within the catch-up window.
                updateNotification(db, notificationId, STATE_SKIPPED_NOT_NEEDED, recipientId = null)
                db.setTransactionSuccessful()
                return Outcome.SKIPPED
            }

            val customer = getCustomer(db, lot.customerId)
            // A null result means the customer is missing or has no usable number. The recipient
            // row is still written, with an empty phone number.
            val normalizedMobile = CashbackMobileNormalizer.normalize(customer?.mobile)
            // For example, lot 42 with kind 1 gives "cashback:42:1". This key ties the recipient
            // row to exactly one lot and kind.
            val runKey = "cashback:${lot.id}:$kind"

            // CONFLICT_IGNORE makes this insert return -1 when the row is not inserted. That case
            // is handled just below, before any SMS is built.
            val recipientId = ContentValues().apply {
                put("campaign_id", campaignId)
                put("customer_id", lot.customerId)
                put("run_key", runKey)
                put("phone_number", normalizedMobile ?: "")
                put("send_channel", 0) // SMS
                // SKIPPED marks a recipient that has no usable mobile; the row is still stored so
                // the run_key blocks a retry on the next run.
                put("status", if (normalizedMobile != null) CampaignRecipientStatus.PENDING else CampaignRecipientStatus.SKIPPED)
                put("created_at", now.nowSec)
            }.let { db.insertWithOnConflict("campaign_recipient_table", null, it, SQLiteDatabase.CONFLICT_IGNORE) }

            if (recipientId == -1L) {
                // A recipient row for this run_key already exists.
                updateNotification(db, notificationId, STATE_QUEUED, recipientId = null)
                db.setTransactionSuccessful()
                return Outcome.ALREADY_DONE
            }

            // The recipient id is stored on the notification even when it is skipped, so the
            // SKIPPED recipient row can be traced from it.
            if (normalizedMobile == null) {
                updateNotification(db, notificationId, STATE_SKIPPED_NO_MOBILE, recipientId)
                db.setTransactionSuccessful()
                return Outcome.SKIPPED
            }

            // Missing name parts become empty strings and trim removes the spare space. For
            // example, first "Ali" with a null last name gives "Ali", and no names at all give "".
            val customerName = buildString {
                append(customer?.firstName ?: "")
                append(' ')
                append(customer?.lastName ?: "")
            }.trim()

            // The balance sums every active, unexpired lot of this customer, including the current
            // one. amount is only this lot's remaining value.
            val balanceRemaining = getBalance(db, lot.customerId, now.nowSec)
            val text = CashbackSmsMessageBuilder.build(
                template = template,
                customerName = customerName,
                amount = lot.remaining,
                balance = balanceRemaining,
                expireDateSec = lot.expiresAt,
                businessName = businessName,
            )

            // ref_type and ref_id link the queue job back to its campaign recipient. invoice_id
            // and invoice_number are 0 because no invoice is involved.
            val queueJobId = ContentValues().apply {
                put("mobile", normalizedMobile)
                put("invoice_id", 0)
                put("invoice_number", 0)
                put("message", text)
                put("status", SmsJobStatus.PENDING)
                put("created_at", now.nowSec)
                put("ref_type", REF_TYPE_CUSTOMER_CLUB_CAMPAIGN)
                put("ref_id", recipientId.toInt())
                put("scheduled_at", now.nowSec)
            }.let { db.insert("sms_send_queue_table", null, it) }

            // The recipient is then pointed at its queue job, which completes the two-way link
            // between the recipient row and the SMS queue.
            ContentValues().apply {
                put("queue_job_id", queueJobId)
                put("updated_at", now.nowSec)
            }.let { db.update("campaign_recipient_table", it, "id = ?", arrayOf(recipientId.toString())) }

            updateNotification(db, notificationId, STATE_QUEUED, recipientId)
            db.setTransactionSuccessful()
            return Outcome.QUEUED
        } finally {
            db.endTransaction()
        }
    }

    // recipient_id is written only when given, so a null leaves any existing value in place.
    private fun updateNotification(db: SQLiteDatabase, id: Long, state: Int, recipientId: Long?) {
        ContentValues().apply {
            put("state", state)
            if (recipientId != null) put("recipient_id", recipientId)
        }.let { db.update("cashback_notification_table", it, "id = ?", arrayOf(id.toString())) }
    }

    // -------------------------------------------------------------------------

    private fun selectLots(
        db: SQLiteDatabase,
        campaignId: Int,
        kind: Int,
        now: Window,
        reminderDaysBefore: Int = 0,
    ): List<LotRow> {
        // The WHERE text and args are built in the same order because the placeholders are bound
        // by position: campaign id first, then the kind-specific bounds.
        val where = StringBuilder()
        val args = mutableListOf<String>()
        where.append("l.campaign_id = ?")
        args.add(campaignId.toString())
        when (kind) {
            KIND_ISSUED -> {
                where.append(" AND l.issued_at >= ?")
                // With 3 days = 259200 seconds, a run at nowSec 1000000 accepts lots issued at or
                // after 740800.
                args.add((now.nowSec - ISSUED_CATCH_UP_SEC).toString())
                // No status / expiry filter here; processLot skips lots that are no longer open.
            }
            // The reminder window runs from after today's end through the end of day N. For
            // example, with N = 3 on a Monday, it covers expiry after Monday 23:59:59 up to
            // Thursday 23:59:59 inclusive.
            KIND_REMINDER -> {
                where.append(" AND l.status = 0 AND l.remaining_amount > 0")
                where.append(" AND l.expires_at > ? AND l.expires_at <= ?")
                args.add(now.endOfTodaySec.toString())
                args.add(now.endOfDaySec(reminderDaysBefore).toString())
            }
            else -> {
                where.append(" AND l.status = 0 AND l.remaining_amount > 0")
                where.append(" AND l.expires_at > ? AND l.expires_at <= ?")
                // The expiry-day window runs from just after now through 23:59:59 today, so lots
                // that have already expired are never included.
                args.add(now.nowSec.toString())
                args.add(now.endOfTodaySec.toString())
            }
        }
        val sql = """
            SELECT l.id, l.customer_id, l.status, l.remaining_amount, l.expires_at
            FROM cashback_lot_table l
            WHERE $where
              AND NOT EXISTS (
                SELECT 1 FROM cashback_notification_table n
                WHERE n.lot_id = l.id AND n.kind = ?
              )
            ORDER BY l.id
        """.trimIndent()
        // The NOT EXISTS sub-query takes the last '?': the kind.
        val allArgs = args + kind.toString()
        // The column indexes below follow the SELECT list order: id, customer_id, status,
        // remaining_amount, expires_at.
        db.rawQuery(sql, allArgs.toTypedArray()).use { c ->
            val list = mutableListOf<LotRow>()
            while (c.moveToNext()) {
                list.add(
                    LotRow(
                        id = c.getLong(0),
                        customerId = c.getInt(1),
                        status = c.getInt(2),
                        remaining = c.getLong(3),
                        expiresAt = c.getLong(4),
                    ),
                )
            }
            return list
        }
    }

    // remaining holds remaining_amount and is the amount shown in the SMS. expiresAt is in epoch
    // seconds.
    private data class LotRow(
        val id: Long,
        val customerId: Int,
        val status: Int,
        val remaining: Long,
        val expiresAt: Long,
    )

    // ── DB helpers ──────────────────────

    private fun cashbackTablesExist(db: SQLiteDatabase): Boolean {
        /**
         * Each name is looked up in sqlite_master, and the check returns false at the first
         * missing table. Other tables that are used, such as the recipient and queue tables, are
         * not checked.
         */
        val required = listOf(
            "cashback_lot_table", "cashback_notification_table", "cashback_template_table",
        )
        for (t in required) {
            db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ? LIMIT 1", arrayOf(t))
                .use { c -> if (!c.moveToFirst()) return false }
        }
        return true
    }

    private data class CashbackCampaign(val id: Int, val reminderDaysBefore: Int)

    // Returns null when no campaign is active, when it has no cashback rule row, or when the rule
    // JSON fails to parse. Callers treat all three as no active campaign.
    private fun getActiveCampaign(db: SQLiteDatabase): CashbackCampaign? {
        val id = db.rawQuery(
            "SELECT id FROM customer_club_campaign_table WHERE type = $CAMPAIGN_TYPE_CASHBACK AND status = $CAMPAIGN_STATUS_ACTIVE LIMIT 1",
            null,
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else null } ?: return null
        val params = db.rawQuery(
            "SELECT params_json FROM campaign_rule_table WHERE campaign_id = ? AND rule_type = $RULE_TYPE_CASHBACK LIMIT 1",
            arrayOf(id.toString()),
        ).use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: return null
        return try {
            val json = JSONObject(params)
            // optInt falls back to 3 only when the key is absent or not numeric. An explicit 0 or
            // a negative value turns reminders off through kindPlan.
            CashbackCampaign(id, json.optInt("reminderDaysBefore", DEFAULT_REMINDER_DAYS))
        } catch (e: Exception) {
            Log.e(tag, "Bad rule params for campaign $id: ${e.message}", e)
            null
        }
    }

    // A later row with the same kind overwrites an earlier one in the map.
    private fun getTemplates(db: SQLiteDatabase, campaignId: Int): Map<Int, String> {
        val map = mutableMapOf<Int, String>()
        db.rawQuery(
            "SELECT kind, template FROM cashback_template_table WHERE campaign_id = ?",
            arrayOf(campaignId.toString()),
        ).use { c -> while (c.moveToNext()) map[c.getInt(0)] = c.getString(1) }
        return map
    }

    // Takes the business_name of whichever users_table row comes first. It is null when the table
    // has no rows.
    private fun getBusinessName(db: SQLiteDatabase): String? =
        db.rawQuery("SELECT business_name FROM users_table LIMIT 1", null)
            .use { c -> if (c.moveToFirst()) c.getString(0) else null }

    private data class CustomerRow(val firstName: String, val lastName: String?, val mobile: String?)

    // Returns null when no customer has this id. A null first_name becomes "".
    private fun getCustomer(db: SQLiteDatabase, id: Int): CustomerRow? =
        db.rawQuery(
            "SELECT first_name, last_name, mobile_phone FROM customer_table WHERE id = ?",
            arrayOf(id.toString()),
        ).use { c ->
            if (!c.moveToFirst()) null else CustomerRow(
                firstName = c.getString(0) ?: "",
                lastName = c.getString(1),
                mobile = c.getString(2),
            )
        }

    // COALESCE makes a customer with no matching lots return 0 instead of null.
    private fun getBalance(db: SQLiteDatabase, customerId: Int, nowSec: Long): Long =
        db.rawQuery(
            "SELECT COALESCE(SUM(remaining_amount), 0) FROM cashback_lot_table " +
                "WHERE customer_id = ? AND status = 0 AND expires_at > ?",
            arrayOf(customerId.toString(), nowSec.toString()),
        ).use { c -> if (c.moveToFirst()) c.getLong(0) else 0L }

    /**
     * Epoch-second window helper. Local time, day-aligned.
     * `endOfToday` = unix timestamp of today `23:59:59` (inclusive). `endOfDay(N)` shifts that
     * N days later (inclusive) — used for the REMINDER lead-time upper bound.
     */
    private class Window private constructor(val nowSec: Long) {
        companion object {
            /**
             * Captured once per run, so every window bound and created_at value in that run shares
             * the same instant.
             */
            fun now(): Window {
                return Window(System.currentTimeMillis() / 1000L)
            }
        }

        val endOfTodaySec: Long get() = endOfDaySec(0)

        /**
         * The Calendar uses the device's default time zone. A day offset is added first and the
         * time is then set to 23:59:59. For example, an offset of 0 gives today at 23:59:59, and
         * an offset of 2 gives the day after tomorrow at 23:59:59.
         */
        fun endOfDaySec(offsetDays: Int): Long {
            val cal = Calendar.getInstance().apply {
                timeInMillis = nowSec * 1000L
                add(Calendar.DAY_OF_YEAR, offsetDays)
                set(Calendar.HOUR_OF_DAY, 23)
                set(Calendar.MINUTE, 59)
                set(Calendar.SECOND, 59)
                set(Calendar.MILLISECOND, 0)
            }
            return cal.timeInMillis / 1000L
        }
    }
}
