/*
 * Finds customers whose last purchase is older than each active inactive-customer campaign's
 * threshold, and queues a personalised discount SMS for each one. `execute` loads the campaigns,
 * then reads each campaign's rule, discount and template, and selects the matching customers. For
 * each customer it writes, in one transaction, a recipient row, a single-use discount code and an
 * SMS queue job, then links them together. The recipient row is keyed by a monthly run key, so a
 * customer already recorded under that key is skipped on later runs. `dryRun` repeats only the
 * counting path and writes nothing.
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
import java.security.SecureRandom
import org.json.JSONObject

/**
 * Holds no state between calls apart from the log tag; each public call opens its own database and
 * closes it in `finally`.
 */
class InactiveCampaignUseCase {

    private val tag = "InactiveCampaignUseCase"

    /**
     * Counts the customers a real run would consider, without inserting anything. Unlike
     * `execute`, it skips a campaign only when its rule is missing or unreadable, not when its
     * discount or template is missing. A customer who matches two campaigns is counted twice.
     */
    suspend fun dryRun(context: Context): WorkerRunResult {
        val db = try {
            AppSqliteHelper.open(context)
        } catch (e: Exception) {
            return WorkerRunResult(
                success = false,
                recordsProcessed = 0,
                message = "DB open failed: ${e.message}",
                isDryRun = true
            )
        }
        return try {
            val campaigns = getActiveInactiveCampaigns(db)
            var totalCandidates = 0
            for (campaign in campaigns) {
                val params = getRuleParams(db, campaign.id) ?: continue
                // The cutoff is in epoch seconds. For example, inactiveDays = 30 subtracts 30 ×
                // 86,400 = 2,592,000 seconds from the current time.
                val cutoffSec = System.currentTimeMillis() / 1000L -
                    params.inactiveDays.toLong() * SECONDS_PER_DAY
                totalCandidates += getInactiveCustomers(db, cutoffSec).size
            }
            // Every dry-run result is marked isDryRun, success or not.
            WorkerRunResult(
                success = true,
                recordsProcessed = totalCandidates,
                message = "${campaigns.size} active campaign(s), $totalCandidates candidate customer(s)",
                isDryRun = true
            )
        } catch (e: Exception) {
            WorkerRunResult(false, 0, e.message, isDryRun = true)
        } finally {
            if (db.isOpen) db.close()
        }
    }

    /**
     * Returns success with zero records when there are no campaigns, and failure when the database
     * cannot be opened or a query outside the per-customer loop throws.
     */
    suspend fun execute(context: Context): WorkerRunResult {
        val db = try {
            AppSqliteHelper.open(context)
        } catch (e: Exception) {
            Log.e(tag, "DB open failed: ${e.message}")
            return WorkerRunResult(false, 0, "DB open failed: ${e.message}")
        }

        return try {
            val campaigns = getActiveInactiveCampaigns(db)
            // The early return still runs the `finally` block below, so the database is closed on
            // this path too.
            if (campaigns.isEmpty()) {
                Log.d(tag, "No active inactive-customer campaigns")
                return WorkerRunResult(true, 0, "No active inactive-customer campaigns")
            }

            // Every run in the same calendar month shares one key. For example, year 1403 and
            // month 5 give "inactive-1403-05", and this key is what lets the recipient insert
            // recognise customers already handled.
            val runKey = "inactive-${currentJalaliYearMonth()}"
            val businessName = getBusinessName(db)
            var totalCandidates = 0
            var enqueuedAny = false

            for (campaign in campaigns) {
                val params = getRuleParams(db, campaign.id)
                val discount = getInactiveDiscountSettings(db, campaign.id)
                val template = getMessageTemplate(db, campaign.id)
                // All three settings are needed to build and price the message, so a campaign
                // missing any of them produces no rows at all.
                if (params == null || discount == null || template == null) {
                    Log.w(tag, "Campaign ${campaign.id} missing rule/discount/message config -> skip")
                    continue
                }

                val cutoffSec = System.currentTimeMillis() / 1000L -
                    params.inactiveDays.toLong() * SECONDS_PER_DAY
                val candidates = getInactiveCustomers(db, cutoffSec)
                totalCandidates += candidates.size

                // A failure for one customer is logged and the loop moves on. That customer's
                // transaction has already rolled back, so no partial rows remain.
                candidates.forEach { customer ->
                    try {
                        if (processCustomerForCampaign(
                                db, campaign.id, runKey, discount, template, businessName, customer
                            )
                        ) {
                            enqueuedAny = true
                        }
                    } catch (e: Exception) {
                        Log.e(tag, "customer=${customer.id} campaign=${campaign.id} error: ${e.message}")
                    }
                }
            }

            // The SMS worker is started once, and only if at least one queue job was inserted.
            if (enqueuedAny) triggerSmsWorker(context)
            // `recordsProcessed` is the number of candidates found, not the number of messages
            // queued.
            WorkerRunResult(
                true,
                totalCandidates,
                "processed ${if (enqueuedAny) "some" else "no"} candidate(s)"
            )
        } catch (e: Exception) {
            Log.e(tag, "doWork error: ${e.message}")
            WorkerRunResult(false, 0, e.message)
        } finally {
            if (db.isOpen) db.close()
        }
    }

    /**
     * Returns true only when a new recipient row was inserted and a queue job was created for it.
     * Returns false for a repeat customer or one with no usable mobile. Any exception escapes
     * before `setTransactionSuccessful`, so every row written inside the transaction is rolled
     * back.
     */
    private fun processCustomerForCampaign(
        db: SQLiteDatabase,
        campaignId: Int,
        runKey: String,
        discount: InactiveDiscountSettings,
        messageTemplate: String,
        businessName: String?,
        customer: InactiveCustomerRow
    ): Boolean {
        val normalizedMobile = InactiveMobileNormalizer.normalize(customer.mobilePhone)
        val hasValidMobile = normalizedMobile != null

        // The recipient, discount code, queue job and link update must commit together. Otherwise
        // a job could exist without its code, or a recipient row without its job.
        db.beginTransaction()
        try {
            val cv = ContentValues().apply {
                put("campaign_id", campaignId)
                put("customer_id", customer.id)
                put("run_key", runKey)
                put("phone_number", normalizedMobile ?: "")
                put("send_channel", 0)
                // SKIPPED records a customer with no usable mobile; the row still blocks later
                // runs this month, and no code or SMS is created for it.
                put("status", if (hasValidMobile) CampaignRecipientStatus.PENDING else CampaignRecipientStatus.SKIPPED)
                put("created_at", System.currentTimeMillis() / 1000L)
            }
            // With CONFLICT_IGNORE, a row the table rejects does not throw; `insertWithOnConflict`
            // returns -1 instead.
            val recipientId = db.insertWithOnConflict(
                "campaign_recipient_table",
                null,
                cv,
                SQLiteDatabase.CONFLICT_IGNORE
            )
            // The ignored row means this customer was already recorded for this campaign and run
            // key. The transaction is still marked successful because nothing was written.
            if (recipientId == -1L) {
                db.setTransactionSuccessful()
                return false
            } // row ignored on conflict -> skip

            if (hasValidMobile) {
                // A null last name leaves a trailing space, which `trim` removes, so a first name
                // alone is used as is.
                val customerName = "${customer.firstName} ${customer.lastName ?: ""}".trim()
                // Null `validityDays` means the code never expires. For example, 7 days adds 7 ×
                // 86,400,000 = 604,800,000 ms to the current time. The message receives
                // milliseconds, while the code row stores seconds.
                val discountExpiresAtMillis = discount.validityDays
                    ?.let { it * 24L * 60L * 60L * 1000L + System.currentTimeMillis() }

                val discountCode = insertDedicatedDiscountCode(
                    db = db,
                    discountId = discount.discountId,
                    campaignId = campaignId,
                    customerId = customer.id,
                    expireDateSec = discountExpiresAtMillis?.let { it / 1000L }
                )

                val message = InactiveSmsMessageBuilder.build(
                    template = messageTemplate,
                    customerName = customerName,
                    discountCode = discountCode.code,
                    expireDateMs = discountExpiresAtMillis,
                    businessName = businessName,
                    discountKind = discount.discountKind,
                    discountValue = discount.value,
                    minimumPurchaseAmount = discount.minimumPurchaseAmount,
                    maximumDiscountAmount = discount.maximumDiscountAmount
                )

                // `hasValidMobile` is true only when `normalizedMobile` is non-null, so the `!!`
                // here follows from the enclosing check.
                val queueJobId = insertSmsQueueJob(db, normalizedMobile!!, message, recipientId)
                // The recipient row is created before the code and the job, so their ids are
                // attached afterwards by an update.
                finalizeRecipient(db, recipientId, discountCode.id, queueJobId)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // A customer with no usable mobile has only the recipient row, and no queue job.
        return hasValidMobile
    }

    /**
     * Campaign type and status are compared against the companion constants passed as string
     * arguments.
     */
    private fun getActiveInactiveCampaigns(db: SQLiteDatabase): List<InactiveCampaign> {
        val cursor = db.rawQuery(
            "SELECT id FROM customer_club_campaign_table WHERE type = ? AND status = ?",
            arrayOf(CAMPAIGN_TYPE_INACTIVE.toString(), CAMPAIGN_STATUS_ACTIVE.toString())
        )
        return cursor.use { c ->
            val list = mutableListOf<InactiveCampaign>()
            while (c.moveToNext()) {
                list.add(
                    InactiveCampaign(
                        id = c.getInt(0)
                    )
                )
            }
            list
        }
    }

    /**
     * Returns null when no rule row exists, or when the JSON cannot be parsed or lacks an integer
     * "inactiveDays", so the caller skips that campaign.
     */
    private fun getRuleParams(db: SQLiteDatabase, campaignId: Int): InactiveRuleParams? {
        val paramsJson = db.rawQuery(
            "SELECT params_json FROM campaign_rule_table WHERE campaign_id = ? AND rule_type = ? LIMIT 1",
            arrayOf(campaignId.toString(), RULE_TYPE_INACTIVE_CUSTOMER.toString())
        ).use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: return null

        return try {
            val json = JSONObject(paramsJson)
            InactiveRuleParams(inactiveDays = json.getInt("inactiveDays"))
        } catch (e: Exception) {
            Log.e(tag, "Bad rule params for campaign $campaignId: ${e.message}")
            null
        }
    }

    private fun getInactiveDiscountSettings(
        db: SQLiteDatabase,
        campaignId: Int
    ): InactiveDiscountSettings? {
        // Only the first matching row is used. Without ORDER BY, which row that is is not defined
        // if a campaign has several. Nullable columns are checked with `isNull` so that a missing
        // value stays null rather than being read as zero.
        return db.rawQuery(
            "SELECT id, discount_kind, value, validity_days, maximum_discount_amount, minimum_purchase_amount " +
                "FROM customer_club_discount_table WHERE campaign_id = ? LIMIT 1",
            arrayOf(campaignId.toString())
        ).use { c ->
            if (!c.moveToFirst()) {
                null
            } else InactiveDiscountSettings(
                discountId = c.getInt(0),
                discountKind = c.getInt(1),
                value = c.getDouble(2),
                validityDays = if (c.isNull(3)) null else c.getInt(3),
                maximumDiscountAmount = if (c.isNull(4)) null else c.getDouble(4),
                minimumPurchaseAmount = if (c.isNull(5)) null else c.getDouble(5)
            )
        }
    }

    /**
     * Null when the campaign has no message row.
     */
    private fun getMessageTemplate(db: SQLiteDatabase, campaignId: Int): String? {
        return db.rawQuery(
            "SELECT message_template FROM campaign_message_table WHERE campaign_id = ? LIMIT 1",
            arrayOf(campaignId.toString())
        ).use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }

    /**
     * Reads the first row of `users_table`; null when that table is empty.
     */
    private fun getBusinessName(db: SQLiteDatabase): String? {
        return db.rawQuery("SELECT business_name FROM users_table LIMIT 1", null).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }
    }

    private fun getInactiveCustomers(db: SQLiteDatabase, cutoffSec: Long): List<InactiveCustomerRow> {
        // The inner join drops customers with no metrics row. A NULL `last_purchase_date` never
        // satisfies `<=`, so customers with no recorded purchase are not selected. Every campaign
        // runs the same query with only its own cutoff.
        val sql = """
            SELECT c.id, c.first_name, c.last_name, c.mobile_phone
            FROM customer_metrics_table m
            INNER JOIN customer_table c ON c.id = m.customer_id
            WHERE m.last_purchase_date <= ?
        """.trimIndent()

        val cursor = db.rawQuery(sql, arrayOf(cutoffSec.toString()))
        return cursor.use { c ->
            val list = mutableListOf<InactiveCustomerRow>()
            while (c.moveToNext()) {
                list.add(
                    InactiveCustomerRow(
                        id = c.getInt(0),
                        firstName = c.getString(1) ?: "",
                        lastName = c.getString(2),
                        mobilePhone = c.getString(3)
                    )
                )
            }
            list
        }
    }

    /**
     * Tries up to five random 8-digit codes. An insert ignored on conflict moves on to the next
     * attempt, and the row id and code of the first accepted insert are returned. Each code is
     * limited to one use.
     */
    private fun insertDedicatedDiscountCode(
        db: SQLiteDatabase,
        discountId: Int,
        campaignId: Int,
        customerId: Int,
        expireDateSec: Long?
    ): InactiveGeneratedCode {
        repeat(MAX_CODE_GENERATION_ATTEMPTS) {
            val code = generateNumericCode(CODE_LENGTH)
            val cv = ContentValues().apply {
                put("discount_id", discountId)
                put("campaign_id", campaignId)
                put("customer_id", customerId)
                put("code", code)
                put("max_usage_count", 1)
                put("usage_count", 0)
                if (expireDateSec != null) put(
                    "expire_date",
                    expireDateSec
                ) else putNull("expire_date")
                put("created_at", System.currentTimeMillis() / 1000L)
            }
            val id = db.insertWithOnConflict(
                "discount_code_table",
                null,
                cv,
                SQLiteDatabase.CONFLICT_IGNORE
            )
            if (id != -1L) return InactiveGeneratedCode(id, code)
        }
        // This exception propagates through `processCustomerForCampaign` and rolls back that
        // customer's recipient row, so the customer can be tried again on the next run.
        throw IllegalStateException("Unable to generate a unique discount code after $MAX_CODE_GENERATION_ATTEMPTS attempts")
    }

    /**
     * Returns the new row id, which `finalizeRecipient` stores on the recipient. The job refers
     * back to the recipient through `ref_type` and `ref_id`.
     */
    private fun insertSmsQueueJob(
        db: SQLiteDatabase,
        mobile: String,
        message: String,
        campaignRecipientId: Long
    ): Long {
        val nowSec = System.currentTimeMillis() / 1000L
        val cv = ContentValues().apply {
            put("mobile", mobile)
            put("invoice_id", 0)        // not invoice-triggered
            put("invoice_number", 0)
            put("message", message)
            put("status", SmsJobStatus.PENDING)
            put("created_at", nowSec)
            put("ref_type", REF_TYPE_CUSTOMER_CLUB_CAMPAIGN)
            put("ref_id", campaignRecipientId.toInt())
            put("scheduled_at", nowSec) // send as soon as the worker runs
        }
        return db.insert("sms_send_queue_table", null, cv)
    }

    /**
     * Links the recipient row to its discount code and queue job, and records when it was updated.
     */
    private fun finalizeRecipient(
        db: SQLiteDatabase,
        campaignRecipientId: Long,
        discountCodeId: Long,
        queueJobId: Long
    ) {
        val cv = ContentValues().apply {
            put("discount_code_id", discountCodeId)
            put("queue_job_id", queueJobId)
            put("updated_at", System.currentTimeMillis() / 1000L)
        }
        db.update(
            "campaign_recipient_table",
            cv,
            "id = ?",
            arrayOf(campaignRecipientId.toString())
        )
    }

    private fun triggerSmsWorker(context: Context) {
        enqueueSmsWorker(context)
    }

    /**
     * Formats the year and zero-padded month returned by `InactivePersianCalendarUtil` as
     * "year-MM", for use in the run key.
     */
    private fun currentJalaliYearMonth(): String = InactivePersianCalendarUtil.todayMonthDay()
        .let { day -> "${day.year}-${day.month.toString().padStart(2, '0')}" }

    /**
     * Each character is an independent digit from 0 to 9, so leading zeros are possible. The code
     * is kept as a string, which preserves them; eight digits give 100,000,000 possible codes.
     */
    private fun generateNumericCode(length: Int): String =
        buildString(length) {
            repeat(length) { append(SECURE_RANDOM.nextInt(10)) }
        }

    /**
     * The integer codes here are compared with, or written to, stored columns. `SECURE_RANDOM` is
     * one generator shared by every instance.
     */
    companion object {
        private const val CAMPAIGN_TYPE_INACTIVE = 2
        private const val CAMPAIGN_STATUS_ACTIVE = 1
        private const val RULE_TYPE_INACTIVE_CUSTOMER = 0
        private const val REF_TYPE_CUSTOMER_CLUB_CAMPAIGN = 2
        private const val SECONDS_PER_DAY: Long = 86_400L
        private const val CODE_LENGTH = 8
        private const val MAX_CODE_GENERATION_ATTEMPTS = 5
        private val SECURE_RANDOM = SecureRandom()
    }
}

/**
 * `firstName` is never null because the query reader replaces a NULL column with an empty string.
 * Last name and mobile stay nullable for the name-building and normalisation steps.
 */
private data class InactiveCustomerRow(
    val id: Int,
    val firstName: String,
    val lastName: String?,
    val mobilePhone: String?
)
