/*
 * Sends birthday SMS messages for the active birthday campaigns. execute reads those campaigns and
 * then finds customers whose stored birth date falls on today's Persian month and day. For each
 * campaign and customer pair, one transaction inserts a recipient row, a single-use numeric
 * discount code and a pending SMS queue job, then links them. The per-year run key lets a rejected
 * duplicate recipient insert skip customers already handled, and the SMS worker is enqueued once,
 * after all pairs, only if some job was queued. dryRun does the same lookups and matching without
 * writing, and each call opens its own database and closes it in finally.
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
import com.lanvalix.app.sms_center.workers.isBirthdayMatch
import java.security.SecureRandom

class BirthdayCampaignUseCase {

    private val tag = "BirthdayCampaignUseCase"

    companion object {
        private const val CAMPAIGN_STATUS_ACTIVE = 1
        private const val CAMPAIGN_TYPE_BIRTHDAY = 1
        /**
         * Written as ref_type on queue jobs so that their ref_id is read as a campaign recipient
         * row id.
         */
        private const val REF_TYPE_CUSTOMER_CLUB_CAMPAIGN = 2
        /**
         * 86,400,000 ms, used to turn a discount's validity in days into an expiry time in
         * milliseconds.
         */
        private const val MILLIS_PER_DAY = 24L * 60L * 60L * 1000L

        /**
         * Eight decimal digits give 100,000,000 possible codes.
         */
        private const val CODE_LENGTH = 8
        /**
         * Number of fresh codes tried before insertDedicatedDiscountCode gives up and throws.
         */
        private const val MAX_CODE_GENERATION_ATTEMPTS = 5
        /**
         * One shared generator, and generateNumericCode draws every digit from it.
         */
        private val SECURE_RANDOM = SecureRandom()
    }

    /** Opens the DB, counts active birthday campaigns + today's birthdays, and closes — no writes/messages. */
    suspend fun dryRun(context: Context): WorkerRunResult {
        // An open failure is returned as a failed dry-run result rather than thrown.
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
            // Campaigns are only counted for the message here; unlike execute, dryRun goes on
            // counting birthdays even when there are none.
            val activeCampaigns = getActiveBirthdayCampaigns(db)
            val today = BirthdayPersianCalendarUtil.todayMonthDay()
            val isLeapYear = BirthdayPersianCalendarUtil.isLeapYear(today.year)
            // Same matching as execute, but only counted; dry run returns isDryRun = true even
            // on success.
            val todaysBirthdays = getCustomersWithBirthDate(db).count { (_, birthEpochSeconds) ->
                val birthday = BirthdayPersianCalendarUtil.fromEpochSeconds(birthEpochSeconds)
                isBirthdayMatch(today.month, today.day, isLeapYear, birthday.month, birthday.day)
            }
            WorkerRunResult(
                success = true,
                recordsProcessed = todaysBirthdays,
                message = "${activeCampaigns.size} active campaign(s), $todaysBirthdays customer(s) with a birthday today",
                isDryRun = true
            )
        } catch (e: Exception) {
            // Any query or conversion error gives a failed result with zero records.
            WorkerRunResult(false, 0, e.message, isDryRun = true)
        } finally {
            // Runs on every path after a successful open, including the early returns in the try
            // block.
            if (db.isOpen) db.close()
        }
    }

    /**
     * Returns success with zero records when there are no campaigns or no birthdays; a failure for
     * one customer is logged and does not fail the run.
     */
    suspend fun execute(context: Context): WorkerRunResult {
        val db = try {
            AppSqliteHelper.open(context)
        } catch (e: Exception) {
            Log.e(tag, "DB open failed: ${e.message}")
            return WorkerRunResult(
                success = false,
                recordsProcessed = 0,
                message = "DB open failed: ${e.message}"
            )
        }

        return try {
            val activeCampaigns = getActiveBirthdayCampaigns(db)

            if (activeCampaigns.isEmpty()) {
                Log.d(tag, "No active birthday campaigns")
                // The finally block still closes the database on this early return.
                return WorkerRunResult(true, 0, "No active birthday campaigns")
            }

            // Computed once for the whole run.
            val today = BirthdayPersianCalendarUtil.todayMonthDay()
            val isLeapYear = BirthdayPersianCalendarUtil.isLeapYear(today.year)
            // The key changes only with the Persian year, so every run in that year reuses it, and
            // processCustomerForCampaign relies on a conflicting recipient insert to skip
            // customers already recorded under it.
            val runKey = "birthday-${today.year}"

            // isLeapYear is passed to isBirthdayMatch along with both month/day pairs; customers
            // who don't match are dropped by takeIf returning null.
            val todaysBirthdays = getCustomersWithBirthDate(db).mapNotNull { (customer, birthEpochSeconds) ->
                val birthday = BirthdayPersianCalendarUtil.fromEpochSeconds(birthEpochSeconds)
                customer.takeIf {
                    isBirthdayMatch(today.month, today.day, isLeapYear, birthday.month, birthday.day)
                }
            }

            if (todaysBirthdays.isEmpty()) {
                Log.d(tag, "No customers with a birthday today")
                return WorkerRunResult(true, 0, "No customers with a birthday today")
            }

            // Read once for all messages; it is null when users_table has no rows.
            val businessName = getBusinessName(db)
            var anyJobEnqueued = false

            // Campaigns form the outer loop, so a customer with a birthday gets one message for
            // each active campaign that has both a discount and a template.
            for (campaign in activeCampaigns) {
                val discountSettings = getDiscountSettings(db, campaign.id)
                val messageTemplate = getMessageTemplate(db, campaign.id)
                if (discountSettings == null || messageTemplate == null) {
                    Log.w(tag, "Campaign ${campaign.id} missing discount/message config -> skip")
                    continue
                }

                for (customer in todaysBirthdays) {
                    // Each pair has its own try, so an exception rolls back only that pair's
                    // transaction and the loop goes on.
                    try {
                        if (processCustomerForCampaign(
                                db = db,
                                campaignId = campaign.id,
                                runKey = runKey,
                                discount = discountSettings,
                                messageTemplate = messageTemplate,
                                businessName = businessName,
                                customer = customer
                            )
                        ) {
                            anyJobEnqueued = true
                        }
                    } catch (e: Exception) {
                        Log.e(tag, "customer=${customer.id} campaign=${campaign.id} error: ${e.message}")
                    }
                }
            }

            // Enqueued once after every transaction has ended, so the worker sees all committed
            // jobs.
            if (anyJobEnqueued) {
                triggerSmsWorker(context)
            }

            WorkerRunResult(
                success = true,
                recordsProcessed = todaysBirthdays.size,
                message = "processed ${if (anyJobEnqueued) "some" else "no"} candidate(s)"
            )
        } catch (e: Exception) {
            Log.e(tag, "doWork error: ${e.message}")
            WorkerRunResult(false, 0, e.message)
        } finally {
            if (db.isOpen) db.close()
        }
    }

    /**
     * Returns true only when an SMS queue job was inserted; a duplicate or a customer without a
     * usable number returns false.
     */
    private fun processCustomerForCampaign(
        db: SQLiteDatabase,
        campaignId: Int,
        runKey: String,
        discount: BirthdayDiscountSettings,
        messageTemplate: String,
        businessName: String?,
        customer: BirthdayCustomerRow
    ): Boolean {
        // Null when the normalizer rejects the stored phone, which decides PENDING versus SKIPPED
        // below.
        val normalizedMobile = BirthdayMobileNormalizer.normalize(customer.mobilePhone)
        val hasSmsNumber = normalizedMobile != null

        // Recipient, code, queue job and link update commit together; an exception before
        // setTransactionSuccessful makes endTransaction roll all of them back.
        db.beginTransaction()
        try {
            val recipientValues = ContentValues().apply {
                put("campaign_id", campaignId)
                put("customer_id", customer.id)
                put("run_key", runKey)
                put("phone_number", normalizedMobile.orEmpty())
                put("send_channel", 0)
                // SKIPPED marks a recipient with no usable number; the empty phone string is
                // stored alongside it, since the column receives orEmpty().
                put("status", if (hasSmsNumber) CampaignRecipientStatus.PENDING else CampaignRecipientStatus.SKIPPED)
                put("created_at", System.currentTimeMillis() / 1000)
            }
            // CONFLICT_IGNORE returns -1 on a conflict instead of throwing.
            val recipientId = db.insertWithOnConflict(
                "campaign_recipient_table", null, recipientValues, SQLiteDatabase.CONFLICT_IGNORE
            )
            if (recipientId == -1L) {
                // Already recorded for this campaign and run key.
                db.setTransactionSuccessful()
                return false
            }

            if (!hasSmsNumber) {
                // Nothing else can be done without a usable number — the recipient row
                // above already records this outcome.
                db.setTransactionSuccessful()
                // Nothing was queued, so this customer alone does not start the SMS worker.
                return false
            }

            // A null last name becomes empty and trim drops the trailing space, so "Sara" plus
            // null gives "Sara".
            val customerFullName = listOf(customer.firstName, customer.lastName.orEmpty())
                .joinToString(" ")
                .trim()

            // For 7 validity days this is now + 604,800,000 ms; a null validity gives no expiry.
            val expireAt = discount.validityDays?.let { System.currentTimeMillis() + it * MILLIS_PER_DAY }
            // A throw here rolls back the recipient row as well, so a later run with the same key
            // can try this customer again.
            val generated = insertDedicatedDiscountCode(
                db = db,
                discountId = discount.discountId,
                campaignId = campaignId,
                customerId = customer.id,
                expireAtMillis = expireAt
            )

            val renderedMessage = BirthdaySmsMessageBuilder.build(
                template = messageTemplate,
                customerName = customerFullName,
                discountCode = generated.code,
                expireDateMs = expireAt,
                businessName = businessName,
                discountKind = discount.discountKind,
                discountValue = discount.value,
                minimumPurchaseAmount = discount.minimumPurchaseAmount,
                maximumDiscountAmount = discount.maximumDiscountAmount
            )

            val queueJobId = insertSmsQueueJob(
                db = db,
                mobile = normalizedMobile!!,
                message = renderedMessage,
                recipientId = recipientId
            )

            // Links the recipient row to the code and job created in this same transaction.
            finalizeRecipient(
                db = db,
                recipientId = recipientId,
                discountCodeId = generated.id,
                queueJobId = queueJobId
            )

            db.setTransactionSuccessful()
            return true
        } finally {
            db.endTransaction()
        }
    }

    private fun getActiveBirthdayCampaigns(db: SQLiteDatabase): List<BirthdayCampaign> {
        db.rawQuery(
            "SELECT id FROM customer_club_campaign_table WHERE type = ? AND status = ?",
            arrayOf(CAMPAIGN_TYPE_BIRTHDAY.toString(), CAMPAIGN_STATUS_ACTIVE.toString())
        ).use { cursor ->
            val result = mutableListOf<BirthdayCampaign>()
            while (cursor.moveToNext()) {
                result += BirthdayCampaign(id = cursor.getInt(0))
            }
            return result
        }
    }

    /**
     * Reads one discount row per campaign; nullable columns map to null fields.
     */
    private fun getDiscountSettings(db: SQLiteDatabase, campaignId: Int): BirthdayDiscountSettings? {
        db.rawQuery(
            "SELECT id, discount_kind, value, validity_days, maximum_discount_amount, minimum_purchase_amount " +
                "FROM customer_club_discount_table WHERE campaign_id = ? LIMIT 1",
            arrayOf(campaignId.toString())
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            return BirthdayDiscountSettings(
                discountId = cursor.getInt(0),
                discountKind = cursor.getInt(1),
                value = cursor.getDouble(2),
                validityDays = if (cursor.isNull(3)) null else cursor.getInt(3),
                maximumDiscountAmount = if (cursor.isNull(4)) null else cursor.getDouble(4),
                minimumPurchaseAmount = if (cursor.isNull(5)) null else cursor.getDouble(5)
            )
        }
    }

    /**
     * A NULL template column also yields null, which makes execute skip the campaign.
     */
    private fun getMessageTemplate(db: SQLiteDatabase, campaignId: Int): String? {
        db.rawQuery(
            "SELECT message_template FROM campaign_message_table WHERE campaign_id = ? LIMIT 1",
            arrayOf(campaignId.toString())
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            return cursor.getString(0)
        }
    }

    /**
     * birth_date is read as epoch seconds, matching fromEpochSeconds in the callers; a null first
     * name becomes an empty string.
     */
    private fun getCustomersWithBirthDate(db: SQLiteDatabase): List<Pair<BirthdayCustomerRow, Long>> {
        db.rawQuery(
            "SELECT id, first_name, last_name, mobile_phone, birth_date FROM customer_table WHERE birth_date IS NOT NULL",
            null
        ).use { cursor ->
            val result = mutableListOf<Pair<BirthdayCustomerRow, Long>>()
            while (cursor.moveToNext()) {
                val customer = BirthdayCustomerRow(
                    id = cursor.getInt(0),
                    firstName = cursor.getString(1).orEmpty(),
                    lastName = cursor.getString(2),
                    mobilePhone = cursor.getString(3)
                )
                result += customer to cursor.getLong(4)
            }
            return result
        }
    }

    private fun getBusinessName(db: SQLiteDatabase): String? {
        db.rawQuery("SELECT business_name FROM users_table LIMIT 1", null).use { cursor ->
            if (!cursor.moveToFirst()) return null
            return cursor.getString(0)
        }
    }

    /**
     * Retries code generation when the insert is rejected by a conflict,
     * e.g. a generated code that already exists.
     */
    private fun insertDedicatedDiscountCode(
        db: SQLiteDatabase,
        discountId: Int,
        campaignId: Int,
        customerId: Int,
        expireAtMillis: Long?
    ): BirthdayGeneratedCode {
        // Each attempt inserts a new random code; a conflicting insert returns -1 and the next
        // attempt begins.
        repeat(MAX_CODE_GENERATION_ATTEMPTS) {
            val candidateCode = generateNumericCode(CODE_LENGTH)
            val values = ContentValues().apply {
                put("discount_id", discountId)
                put("campaign_id", campaignId)
                put("customer_id", customerId)
                put("code", candidateCode)
                put("max_usage_count", 1)
                put("usage_count", 0)
                // Expiry is stored in seconds, so the millisecond value is divided by 1000.
                if (expireAtMillis != null) put("expire_date", expireAtMillis / 1000) else putNull("expire_date")
                put("created_at", System.currentTimeMillis() / 1000)
            }

            val id = db.insertWithOnConflict(
                "discount_code_table", null, values, SQLiteDatabase.CONFLICT_IGNORE
            )
            if (id != -1L) {
                return BirthdayGeneratedCode(id = id, code = candidateCode)
            }
        }
        // Reached only after all five inserts were ignored.
        throw IllegalStateException("Unable to generate a unique discount code after $MAX_CODE_GENERATION_ATTEMPTS attempts")
    }

    /**
     * The invoice fields are set to 0, and ref_type with ref_id ties the job to the recipient row;
     * scheduled_at equals created_at.
     */
    private fun insertSmsQueueJob(
        db: SQLiteDatabase,
        mobile: String,
        message: String,
        recipientId: Long
    ): Long {
        val nowSec = System.currentTimeMillis() / 1000
        val values = ContentValues().apply {
            put("mobile", mobile)
            put("invoice_id", 0)
            put("invoice_number", 0)
            put("message", message)
            put("status", SmsJobStatus.PENDING)
            put("created_at", nowSec)
            put("ref_type", REF_TYPE_CUSTOMER_CLUB_CAMPAIGN)
            put("ref_id", recipientId.toInt())
            put("scheduled_at", nowSec)
        }
        // Returns the new row id, or -1 if the insert fails, without throwing.
        return db.insert("sms_send_queue_table", null, values)
    }

    private fun finalizeRecipient(db: SQLiteDatabase, recipientId: Long, discountCodeId: Long, queueJobId: Long) {
        val values = ContentValues().apply {
            put("discount_code_id", discountCodeId)
            put("queue_job_id", queueJobId)
            put("updated_at", System.currentTimeMillis() / 1000)
        }
        // Updates only the recipient row whose id matches.
        db.update("campaign_recipient_table", values, "id = ?", arrayOf(recipientId.toString()))
    }

    private fun triggerSmsWorker(context: Context) {
        enqueueSmsWorker(context)
    }

    /**
     * Each digit is drawn independently from 0 to 9 and leading zeros are kept, so codes such as
     * "04719302" can occur.
     */
    private fun generateNumericCode(length: Int): String =
        buildString(length) {
            repeat(length) { append(SECURE_RANDOM.nextInt(10)) }
        }
}
