/*
 * Finds customers who met each active loyal-customer campaign's purchase rule and, once per Jalali
 * month, gives each of them a single-use discount code and a queued SMS. execute loads the active
 * campaigns. For each one it reads the rule, discount and message template, selects the qualifying
 * customers, and passes every customer to processCustomerForCampaign. That method writes the
 * recipient row, the code, the queue job and the recipient update in one transaction. One database
 * handle is opened per run, shared by every helper and closed in a finally block, while dryRun
 * runs only the campaign and customer queries and writes nothing.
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
 * Holds no state beyond the log tag and a shared SecureRandom, so one instance can serve repeated
 * runs; each run opens and closes its own database handle.
 */
class LoyalCampaignUseCase {

    private val tag = "LoyalCampaignUseCase"

    companion object {
        /**
         * These values are matched against stored type, status and rule_type columns and the
         * queue's ref_type, so they must agree with what the rest of the app writes.
         */
        private const val CAMPAIGN_TYPE_LOYAL = 3
        private const val CAMPAIGN_STATUS_ACTIVE = 1
        private const val RULE_TYPE_LOYAL_CUSTOMER = 1
        private const val REF_TYPE_CUSTOMER_CLUB_CAMPAIGN = 2
        private const val CODE_LENGTH = 8
        private const val MAX_CODE_GENERATION_ATTEMPTS = 5
        /**
         * 24 * 60 * 60 * 1000 = 86,400,000 ms, declared Long so multiplying an Int day count by it
         * is computed in Long.
         */
        private const val MILLIS_PER_DAY = 24 * 60 * 60 * 1000L

        /**
         * Shared across calls and used only to draw the digits of discount codes.
         */
        private val SECURE_RANDOM = SecureRandom()
    }

    /**
     * Returns failure when the database cannot be opened or a campaign-level step throws; a
     * failure for one customer is logged and does not stop the run. recordsProcessed is the sum
     * over campaigns of customers returned by the rule queries, including those already handled
     * earlier in the month.
     */
    suspend fun execute(context: Context): WorkerRunResult {
        val workerStartMillis = System.currentTimeMillis()
        Log.d(tag, "Worker started at $workerStartMillis")

        val db = try {
            AppSqliteHelper.open(context)
        } catch (e: Exception) {
            Log.e(tag, "DB open failed: ${e.message}", e)
            return WorkerRunResult(success = false, recordsProcessed = 0, message = "DB open failed: ${e.message}")
        }

        // The early return for "no campaigns" still passes through the finally block, so the
        // handle is closed on every path after a successful open.
        return try {
            val campaigns = getActiveLoyalCampaigns(db)
            if (campaigns.isEmpty()) {
                Log.d(tag, "No active loyal-customer campaigns")
                return WorkerRunResult(success = true, recordsProcessed = 0, message = "No active loyal-customer campaigns")
            }
            Log.d(tag, "Active loyal campaigns found: ${campaigns.size}")

            // The run key scopes recipients to the current Jalali month: year 1403 and month 5
            // give "loyal-1403-05". A later run in the same month finds existing rows and adds
            // nothing, while next month's key starts fresh.
            val runKey = "loyal-${currentJalaliYearMonth()}"
            // Read once and shared by every campaign's messages; null when users_table has no
            // rows.
            val businessName = getBusinessName(db)
            // Also set for SKIPPED rows (no usable mobile), so the worker can be enqueued even
            // when no SMS job was added this run.
            var hasInsertedNewRecipient = false

            var totalCustomersEvaluated = 0
            var totalDiscountCodesCreated = 0
            var totalSmsJobsCreated = 0

            for (campaign in campaigns) {
                Log.d(tag, "Processing campaignId=${campaign.id}")

                val rule = getRuleParams(db, campaign.id)
                val discount = getLoyalDiscountSettings(db, campaign.id)
                val messageTemplate = getMessageTemplate(db, campaign.id)

                // A campaign needs all three pieces of configuration; any missing one, including
                // rule JSON that failed to parse, skips only that campaign.
                if (rule == null || discount == null || messageTemplate == null) {
                    Log.w(tag, "Campaign ${campaign.id} missing rule/discount/message config -> skip")
                    continue
                } else {
                    Log.d(
                        tag,
                        "campaignId=${campaign.id} config loaded successfully: " +
                            "fromDate=${rule.fromDateSec} toDate=${rule.toDateSec} " +
                            "ruleType(metric)=${rule.metric} ruleValue(threshold)=${rule.threshold}",
                    )
                }

                val customerQueryStartMillis = System.currentTimeMillis()
                Log.d(tag, "campaignId=${campaign.id} customer selection query started")
                val loyalCustomers = getLoyalCustomers(
                    db = db,
                    fromDateSec = rule.fromDateSec,
                    toDateSec = rule.toDateSec,
                    metric = rule.metric,
                    threshold = rule.threshold,
                )
                // Counted before processing, so customers skipped for an existing recipient still
                // add to this total.
                totalCustomersEvaluated += loyalCustomers.size
                val customerQueryDurationMillis = System.currentTimeMillis() - customerQueryStartMillis
                // Metric 0 means invoice count and any other value means purchase amount,
                // mirroring the HAVING choice in getLoyalCustomers.
                Log.d(
                    tag,
                    "campaignId=${campaign.id} customer selection query finished in " +
                        "${customerQueryDurationMillis}ms — found ${loyalCustomers.size} customer(s) " +
                        "based on ${if (rule.metric == 0) "invoice count" else "purchase amount"}",
                )

                for (customer in loyalCustomers) {
                    // The try is per customer so that a thrown error, such as failing to generate
                    // a unique code, rolls back only that customer's transaction and the loop
                    // continues.
                    try {
                        val result = processCustomerForCampaign(
                            db = db,
                            campaignId = campaign.id,
                            runKey = runKey,
                            discount = discount,
                            messageTemplate = messageTemplate,
                            businessName = businessName,
                            customer = customer,
                        )
                        if (result.recipientInserted) hasInsertedNewRecipient = true
                        if (result.discountCodeCreated) totalDiscountCodesCreated++
                        if (result.smsQueued) totalSmsJobsCreated++
                    } catch (e: Exception) {
                        Log.e(
                            tag,
                            "customerId=${customer.id} campaignId=${campaign.id} error: ${e.message}",
                            e,
                        )
                    }
                }
            }

            // Enqueued once after all campaigns, so the worker starts after every queue row of
            // this run has been committed.
            if (hasInsertedNewRecipient) {
                triggerSmsWorker(context)
            }

            val totalDurationMillis = System.currentTimeMillis() - workerStartMillis
            Log.d(
                tag,
                "Worker finished successfully — customersEvaluated=$totalCustomersEvaluated " +
                    "discountCodesCreated=$totalDiscountCodesCreated smsQueued=$totalSmsJobsCreated " +
                    "durationMs=$totalDurationMillis",
            )

            WorkerRunResult(
                success = true,
                recordsProcessed = totalCustomersEvaluated,
                message = buildString {
                    append("discountCodesCreated=$totalDiscountCodesCreated ")
                    append("smsQueued=$totalSmsJobsCreated")
                },
            )
        } catch (e: Exception) {
            Log.e(tag, "doWork error: ${e.message}", e)
            WorkerRunResult(success = false, recordsProcessed = 0, message = e.message)
        } finally {
            if (db.isOpen) db.close()
        }
    }

    /**
     * Counts candidate customers across active campaigns without inserting anything. Unlike
     * execute, it skips a campaign only when its rule is missing, and it ignores recipients
     * already recorded for this month. Its total can therefore exceed what execute would process,
     * and a customer matching two campaigns is counted twice.
     */
    suspend fun dryRun(context: Context): WorkerRunResult {
        val db = try {
            AppSqliteHelper.open(context)
        } catch (e: Exception) {
            return WorkerRunResult(false, 0, "DB open failed: ${e.message}", true)
        }

        return try {
            val campaigns = getActiveLoyalCampaigns(db)
            var totalCustomers = 0
            campaigns.forEach { campaign ->
                val rule = getRuleParams(db, campaign.id) ?: return@forEach
                val customers = getLoyalCustomers(
                    db = db,
                    fromDateSec = rule.fromDateSec,
                    toDateSec = rule.toDateSec,
                    metric = rule.metric,
                    threshold = rule.threshold,
                )
                totalCustomers += customers.size
            }

            WorkerRunResult(
                true,
                totalCustomers,
                "${campaigns.size} active campaign(s), $totalCustomers candidate customer(s)",
                true,
            )
        } catch (e: Exception) {
            WorkerRunResult(false, 0, e.message, true)
        } finally {
            if (db.isOpen) db.close()
        }
    }

    /**
     * Handles one customer in one transaction. It inserts the recipient row and, if the mobile is
     * usable, creates a code, builds the text, queues the SMS and links both back to the
     * recipient. Any exception leaves setTransactionSuccessful uncalled, so endTransaction rolls
     * back every row written here and the exception reaches execute's per-customer catch.
     */
    private fun processCustomerForCampaign(
        db: SQLiteDatabase,
        campaignId: Int,
        runKey: String,
        discount: LoyalDiscountSettings,
        messageTemplate: String,
        businessName: String?,
        customer: LoyalCustomerRow,
    ): ProcessResult {
        // Null marks a missing or unusable number; such customers still get a recipient row but no
        // code or SMS.
        val normalizedMobile = LoyalMobileNormalizer.normalize(customer.mobilePhone)
        val shouldQueueSms = normalizedMobile != null
        var discountCodeCreated = false
        var recipientInserted = false
        db.beginTransaction()
        try {
            val recipientValues = ContentValues().apply {
                put("campaign_id", campaignId)
                put("customer_id", customer.id)
                put("run_key", runKey)
                // An empty phone_number is stored when the number could not be normalized.
                put("phone_number", normalizedMobile ?: "")
                put("send_channel", 0)
                // SKIPPED records a customer with no usable mobile, so the row still takes this
                // month's run key and the customer is not retried until the key changes.
                put("status", if (shouldQueueSms) CampaignRecipientStatus.PENDING else CampaignRecipientStatus.SKIPPED)
                put("created_at", System.currentTimeMillis() / 1000)
            }

            // CONFLICT_IGNORE returns -1 instead of throwing when a constraint rejects the row;
            // the code treats -1 as this customer already having a recipient for this campaign and
            // run key.
            val recipientId = db.insertWithOnConflict(
                "campaign_recipient_table",
                null,
                recipientValues,
                SQLiteDatabase.CONFLICT_IGNORE,
            )

            if (recipientId == -1L) {
                Log.d(
                    tag,
                    "customerId=${customer.id} campaignId=$campaignId skipped: already has a recipient for runKey=$runKey",
                )
                // Marked successful before returning so the transaction ends normally; nothing was
                // written on this path.
                db.setTransactionSuccessful()
                return ProcessResult(false, discountCodeCreated, false)
            }
            recipientInserted = true

            if (shouldQueueSms) {
                // With validityDays 30 the expiry is now + 30 * 86,400,000 = now + 2,592,000,000
                // ms. A null validityDays leaves the expiry null, giving a code with no
                // expire_date.
                val expireAtMillis =
                    discount.validityDays?.let { System.currentTimeMillis() + it * MILLIS_PER_DAY }
                // The code table stores seconds while the message builder receives milliseconds,
                // hence div(1000) here and the raw millis passed further down.
                val discountCode = insertDedicatedDiscountCode(
                    db = db,
                    discountId = discount.discountId,
                    campaignId = campaignId,
                    customerId = customer.id,
                    expireDateSec = expireAtMillis?.div(1000),
                )
                discountCodeCreated = true
                Log.d(
                    tag,
                    "customerId=${customer.id} campaignId=$campaignId DiscountCode created (id=${discountCode.id})",
                )

                // firstName is never null because the query maps NULL to "". A null lastName
                // leaves a trailing space that trim removes, so "Sara" plus null becomes "Sara".
                val customerName = "${customer.firstName} ${customer.lastName.orEmpty()}".trim()
                val messageText = LoyalSmsMessageBuilder.build(
                    template = messageTemplate,
                    customerName = customerName,
                    discountCode = discountCode.code,
                    expireDateMs = expireAtMillis,
                    businessName = businessName,
                    discountKind = discount.discountKind,
                    discountValue = discount.value,
                    minimumPurchaseAmount = discount.minimumPurchaseAmount,
                    maximumDiscountAmount = discount.maximumDiscountAmount,
                )

                // The recipient row is inserted first because its id becomes the job's ref_id. The
                // non-null assertion holds because this branch runs only when shouldQueueSms is
                // true.
                val smsJobId = insertSmsQueueJob(
                    db = db,
                    mobile = normalizedMobile!!,
                    message = messageText,
                    recipientId = recipientId,
                )
                // Runs last, once both the code id and the job id exist, to link them to the
                // recipient row.
                finalizeRecipient(
                    db = db,
                    recipientId = recipientId,
                    discountCodeId = discountCode.id,
                    queueJobId = smsJobId,
                )
                Log.d(
                    tag,
                    "customerId=${customer.id} campaignId=$campaignId SMS queued successfully (queueJobId=$smsJobId)",
                )
            } else {
                Log.w(
                    tag,
                    "customerId=${customer.id} campaignId=$campaignId recipient skipped: invalid/missing mobile phone",
                )
            }

            db.setTransactionSuccessful()
            // For a SKIPPED row this returns recipientInserted true with no code and no SMS.
            return ProcessResult(recipientInserted, discountCodeCreated, shouldQueueSms)
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Each matching row becomes a LoyalCampaign holding only its id; an empty list makes execute
     * return early.
     */
    private fun getActiveLoyalCampaigns(db: SQLiteDatabase): List<LoyalCampaign> {
        val cursor = db.rawQuery(
            "SELECT id FROM customer_club_campaign_table WHERE type = ? AND status = ?",
            arrayOf(CAMPAIGN_TYPE_LOYAL.toString(), CAMPAIGN_STATUS_ACTIVE.toString()),
        )
        val result = mutableListOf<LoyalCampaign>()
        cursor.use {
            while (it.moveToNext()) {
                result.add(LoyalCampaign(id = it.getInt(0)))
            }
        }
        return result
    }

    /**
     * Reads the first matching rule row and returns null, so execute skips the campaign, in any of
     * these cases: params_json is NULL or missing, the JSON lacks metric, threshold, fromDate or
     * toDate, or those keys hold non-numeric values. fromDate and toDate are compared directly
     * with factor_header_table.date.
     */
    private fun getRuleParams(db: SQLiteDatabase, campaignId: Int): LoyalRuleParams? {
        val cursor = db.rawQuery(
            "SELECT params_json FROM campaign_rule_table WHERE campaign_id = ? AND rule_type = ? LIMIT 1",
            arrayOf(campaignId.toString(), RULE_TYPE_LOYAL_CUSTOMER.toString()),
        )
        val paramsJson = cursor.use { if (it.moveToFirst()) it.getString(0) else null } ?: return null
        return try {
            val json = JSONObject(paramsJson)
            LoyalRuleParams(
                metric = json.getInt("metric"),
                threshold = json.getDouble("threshold"),
                fromDateSec = json.getLong("fromDate"),
                toDateSec = json.getLong("toDate"),
            )
        } catch (e: Exception) {
            Log.e(tag, "Bad rule params for campaign $campaignId: ${e.message}", e)
            null
        }
    }

    /**
     * Only the first discount row for the campaign is used. Optional columns are checked with
     * isNull first because getInt and getDouble read a NULL as 0, which would turn "no validity
     * limit" into zero days.
     */
    private fun getLoyalDiscountSettings(db: SQLiteDatabase, campaignId: Int): LoyalDiscountSettings? {
        val cursor = db.rawQuery(
            "SELECT id, discount_kind, value, validity_days, maximum_discount_amount, minimum_purchase_amount " +
                "FROM customer_club_discount_table WHERE campaign_id = ? LIMIT 1",
            arrayOf(campaignId.toString()),
        )
        return cursor.use {
            if (!it.moveToFirst()) return@use null
            LoyalDiscountSettings(
                discountId = it.getInt(0),
                discountKind = it.getInt(1),
                value = it.getDouble(2),
                validityDays = if (it.isNull(3)) null else it.getInt(3),
                maximumDiscountAmount = if (it.isNull(4)) null else it.getDouble(4),
                minimumPurchaseAmount = if (it.isNull(5)) null else it.getDouble(5),
            )
        }
    }

    private fun getMessageTemplate(db: SQLiteDatabase, campaignId: Int): String? {
        val cursor = db.rawQuery(
            "SELECT message_template FROM campaign_message_table WHERE campaign_id = ? LIMIT 1",
            arrayOf(campaignId.toString()),
        )
        return cursor.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }

    /**
     * The query has no ORDER BY, so with several users it does not fix which row is chosen;
     * returns null when the table is empty.
     */
    private fun getBusinessName(db: SQLiteDatabase): String? {
        val cursor = db.rawQuery("SELECT business_name FROM users_table LIMIT 1", null)
        return cursor.use { if (it.moveToFirst()) it.getString(0) else null }
    }

    /**
     * Groups invoices per customer within the inclusive date range and keeps groups that reach the
     * threshold. Metric 0 compares the invoice count and any other value compares the summed
     * subtotal, so metric 0 with threshold 3.0 keeps customers with 3 or more invoices. The inner
     * join drops groups whose customer_id has no customer row.
     */
    private fun getLoyalCustomers(
        db: SQLiteDatabase,
        fromDateSec: Long,
        toDateSec: Long,
        metric: Int,
        threshold: Double,
    ): List<LoyalCustomerRow> {
        // Only the HAVING column name is interpolated, and it is one of two fixed names; the dates
        // and threshold are bound as parameters. The threshold arrives as text, so CAST AS REAL
        // makes the comparison numeric.
        val sql = """
        SELECT c.id, c.first_name, c.last_name, c.mobile_phone
        FROM (
            SELECT customer_id, COUNT(*) AS invoice_count, COALESCE(SUM(subtotal), 0) AS total_amount
            FROM factor_header_table
            WHERE date >= ? AND date <= ?
            GROUP BY customer_id
            HAVING ${if (metric == 0) "invoice_count" else "total_amount"} >= CAST(? AS REAL)
        ) m
        INNER JOIN customer_table c ON c.id = m.customer_id
        """.trimIndent()

        val cursor = db.rawQuery(
            sql,
            arrayOf(fromDateSec.toString(), toDateSec.toString(), threshold.toString()),
        )
        val rows = mutableListOf<LoyalCustomerRow>()
        cursor.use {
            while (it.moveToNext()) {
                rows.add(
                    LoyalCustomerRow(
                        id = it.getInt(0),
                        firstName = it.getString(1) ?: "",
                        lastName = it.getString(2),
                        mobilePhone = it.getString(3),
                    )
                )
            }
        }
        return rows
    }

    /**
     * Tries up to five random 8-digit codes, and an insert rejected by CONFLICT_IGNORE returns -1
     * and draws a new code. After five rejections it throws, which rolls back the caller's
     * transaction for this customer.
     */
    private fun insertDedicatedDiscountCode(
        db: SQLiteDatabase,
        discountId: Int,
        campaignId: Int,
        customerId: Int,
        expireDateSec: Long?,
    ): LoyalGeneratedCode {
        repeat(MAX_CODE_GENERATION_ATTEMPTS) {
            val code = generateNumericCode(CODE_LENGTH)
            val values = ContentValues().apply {
                put("discount_id", discountId)
                put("campaign_id", campaignId)
                put("customer_id", customerId)
                put("code", code)
                // Each code is created with one allowed use and none spent.
                put("max_usage_count", 1)
                put("usage_count", 0)
                if (expireDateSec != null) put("expire_date", expireDateSec) else putNull("expire_date")
                put("created_at", System.currentTimeMillis() / 1000)
            }
            val id = db.insertWithOnConflict(
                "discount_code_table",
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE,
            )
            if (id != -1L) {
                return LoyalGeneratedCode(id = id, code = code)
            }
        }
        throw IllegalStateException("Unable to generate a unique discount code after $MAX_CODE_GENERATION_ATTEMPTS attempts")
    }

    /**
     * Digits are appended as text, so leading zeros survive: 8 digits give 10^8 possible codes,
     * from "00000000" to "99999999".
     */
    private fun generateNumericCode(length: Int): String {
        val sb = StringBuilder(length)
        repeat(length) { sb.append(SECURE_RANDOM.nextInt(10)) }
        return sb.toString()
    }

    /**
     * invoice_id and invoice_number are 0 because this job belongs to a campaign recipient, not an
     * invoice; ref_type and ref_id point back to that recipient instead. Returns the new row id
     * from db.insert.
     */
    private fun insertSmsQueueJob(
        db: SQLiteDatabase,
        mobile: String,
        message: String,
        recipientId: Long,
    ): Long {
        val now = System.currentTimeMillis() / 1000
        val values = ContentValues().apply {
            put("mobile", mobile)
            put("invoice_id", 0)
            put("invoice_number", 0)
            put("message", message)
            put("status", SmsJobStatus.PENDING)
            put("created_at", now)
            put("ref_type", REF_TYPE_CUSTOMER_CLUB_CAMPAIGN)
            // Narrows the Long row id to Int for ref_id.
            put("ref_id", recipientId.toInt())
            // Set to the same second as created_at.
            put("scheduled_at", now)
        }
        return db.insert("sms_send_queue_table", null, values)
    }

    private fun finalizeRecipient(
        db: SQLiteDatabase,
        recipientId: Long,
        discountCodeId: Long,
        queueJobId: Long,
    ) {
        val values = ContentValues().apply {
            put("discount_code_id", discountCodeId)
            put("queue_job_id", queueJobId)
            put("updated_at", System.currentTimeMillis() / 1000)
        }
        db.update(
            "campaign_recipient_table",
            values,
            "id = ?",
            arrayOf(recipientId.toString()),
        )
    }

    /**
     * Builds the year-month part of the run key, zero-padding the month so that 5 becomes "05".
     */
    private fun currentJalaliYearMonth(): String {
        val currentDate = LoyalPersianCalendarUtil.todayMonthDay()
        return "${currentDate.year}-${currentDate.month.toString().padStart(2, '0')}"
    }

    /**
     * Called at most once per execute run.
     */
    private fun triggerSmsWorker(context: Context) {
        enqueueSmsWorker(context)
    }
}
