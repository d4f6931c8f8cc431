/*
 * Keeps SMS send jobs in a SQLite queue table and moves each row between the SmsJobStatus codes. A
 * worker claims a due pending or retry-waiting row with claimNextJob, then records the outcome
 * with markSentToProvider, markFailedRetry, markBlockedRetry or markFailedPermanent. Rows handed
 * to the provider are polled later through getJobsForDeliveryCheck and updateDeliveryStatus.
 * resetStuckJobs puts rows left claimed or sending too long back to pending. Every timestamp
 * written here is in Unix seconds.
 */
package com.lanvalix.app.sms_center.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

object SmsQueueRepository {
    private const val TABLE = "sms_send_queue_table"
    /**
     * A fixed wait of 300 seconds for markBlockedRetry that does not depend on the attempt count.
     */
    private const val BLOCKED_RETRY_DELAY_SEC = 5 * 60L

    /**
     * Returns null when no row is due, or when another update takes the row between the select and
     * the claim.
     */
    fun claimNextJob(db: SQLiteDatabase, workerTag: String): SmsJob? {
        val now = System.currentTimeMillis() / 1000
        // Literal status 0 and 8 match PENDING and FAILED_RETRY. Pending rows wait for
        // scheduled_at and retry rows wait for next_attempt_at, and the earliest scheduled row
        // wins.
        val id = db.rawQuery(
            """SELECT id FROM $TABLE
               WHERE ((status = 0 AND scheduled_at <= ?)
                  OR (status = 8 AND next_attempt_at <= ?))
                 AND canceled_at IS NULL
               ORDER BY scheduled_at ASC
               LIMIT 1""",
            arrayOf(now.toString(), now.toString())
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            cursor.getInt(0)
        }

        val values = ContentValues().apply {
            put("status", SmsJobStatus.CLAIMED)
            put("claimed_at", now)
            put("worker_tag", workerTag)
        }
        // Claim only while the row is still pending or waiting for retry
        val affected = db.update(
            TABLE,
            values,
            "id = ? AND status IN (?,?)",
            arrayOf(id.toString(), SmsJobStatus.PENDING.toString(), SmsJobStatus.FAILED_RETRY.toString())
        )
        // Zero changed rows means the row left status 0 or 8 after it was selected, so another
        // claimer got it first.
        if (affected == 0) return null

        // Reads the full row back after the claim; a NULL mobile or message becomes an empty
        // string, while message_id stays nullable.
        return db.rawQuery(
            """SELECT id, mobile, message, invoice_id, invoice_number,
                      ref_type, ref_id, attempt_count, message_id, delivery_check_count
               FROM $TABLE WHERE id = ?""",
            arrayOf(id.toString())
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            SmsJob(
                id = cursor.getInt(0),
                mobile = cursor.getString(1) ?: "",
                message = cursor.getString(2) ?: "",
                invoiceId = cursor.getInt(3),
                invoiceNumber = cursor.getInt(4),
                refType = cursor.getInt(5),
                refId = cursor.getInt(6),
                attemptCount = cursor.getInt(7),
                messageId = cursor.getString(8),
                deliveryCheckCount = cursor.getInt(9)
            )
        }
    }

    fun markSentToProvider(
        db: SQLiteDatabase,
        id: Int,
        messageId: String,
        providerSendDate: String
    ) {
        val values = ContentValues().apply {
            put("status", SmsJobStatus.SENT_TO_PROVIDER)
            put("message_id", messageId)
            put("provider_send_date", providerSendDate)
            // Reads the stored attempt_count and writes it plus one, so this count comes from the
            // row, not from the caller.
            put("attempt_count", getAttemptCount(db, id) + 1)
        }
        db.update(TABLE, values, "id = ?", arrayOf(id.toString()))
    }

    fun markFailedRetry(db: SQLiteDatabase, id: Int, error: String, attemptCount: Int) {
        // Retry delay grows with the number of attempts so far
        val delay = when (attemptCount) {
            // Example: attemptCount 2 gives a 900-second wait and stores attempt_count 3; three or
            // more earlier attempts all wait one hour.
            0 -> 60L
            1 -> 5 * 60L
            2 -> 15 * 60L
            else -> 60 * 60L
        }
        val nextAttempt = System.currentTimeMillis() / 1000 + delay
        val values = ContentValues().apply {
            put("status", SmsJobStatus.FAILED_RETRY)
            put("last_error", error)
            put("next_attempt_at", nextAttempt)
            put("attempt_count", attemptCount + 1)
            putNull("claimed_at")
            putNull("worker_tag")
        }
        db.update(TABLE, values, "id = ?", arrayOf(id.toString()))
    }

    /**
     * Puts the row back in FAILED_RETRY after the fixed delay without changing attempt_count, so
     * blocked sends do not advance the markFailedRetry backoff.
     */
    fun markBlockedRetry(db: SQLiteDatabase, id: Int, reason: String) {
        val nextAttempt = System.currentTimeMillis() / 1000 + BLOCKED_RETRY_DELAY_SEC
        val values = ContentValues().apply {
            put("status", SmsJobStatus.FAILED_RETRY)
            put("last_error", reason)
            put("next_attempt_at", nextAttempt)
            putNull("claimed_at")
            putNull("worker_tag")
        }
        db.update(TABLE, values, "id = ?", arrayOf(id.toString()))
    }

    /**
     * A final state: claimNextJob never selects status 9, and finalized_at records when the row
     * ended.
     */
    fun markFailedPermanent(db: SQLiteDatabase, id: Int, error: String, attemptCount: Int) {
        val values = ContentValues().apply {
            put("status", SmsJobStatus.FAILED_PERMANENT)
            put("last_error", error)
            put("attempt_count", attemptCount + 1)
            put("finalized_at", System.currentTimeMillis() / 1000)
            putNull("claimed_at")
            putNull("worker_tag")
        }
        db.update(TABLE, values, "id = ?", arrayOf(id.toString()))
    }

    /**
     * finalizedAt is expected in milliseconds and is stored divided by 1000; when it is null,
     * finalized_at is left unchanged. delivery_checked_at is always refreshed, which moves the row
     * to the back of getJobsForDeliveryCheck's order.
     */
    fun updateDeliveryStatus(
        db: SQLiteDatabase,
        id: Int,
        newStatus: Int,
        deliveryStatus: String,
        deliveryStatusDesc: String?,
        deliveryCheckCount: Int,
        finalizedAt: Long? = null
    ) {
        val values = ContentValues().apply {
            put("status", newStatus)
            put("delivery_status", deliveryStatus)
            put("delivery_status_desc", deliveryStatusDesc)
            put("delivery_check_count", deliveryCheckCount)
            put("delivery_checked_at", System.currentTimeMillis() / 1000)
            if (finalizedAt != null) put("finalized_at", finalizedAt / 1000)
        }
        db.update(TABLE, values, "id = ?", arrayOf(id.toString()))
    }

    /**
     * Returns up to 20 rows in SENT_TO_PROVIDER or DELIVERY_CHECKING that have a message_id. In
     * SQLite, NULL sorts first in ascending order, so rows never checked come before the least
     * recently checked ones.
     */
    fun getJobsForDeliveryCheck(db: SQLiteDatabase): List<SmsJob> {
        return db.rawQuery(
            """SELECT id, mobile, message, invoice_id, invoice_number,
                      ref_type, ref_id, attempt_count, message_id, delivery_check_count
               FROM $TABLE
               WHERE status IN (3, 4)
                 AND message_id IS NOT NULL
               ORDER BY delivery_checked_at ASC
               LIMIT 20""",
            null
        ).use { cursor ->
            val rows = mutableListOf<SmsJob>()
            while (cursor.moveToNext()) {
                rows.add(
                    SmsJob(
                        id = cursor.getInt(0),
                        mobile = cursor.getString(1) ?: "",
                        message = cursor.getString(2) ?: "",
                        invoiceId = cursor.getInt(3),
                        invoiceNumber = cursor.getInt(4),
                        refType = cursor.getInt(5),
                        refId = cursor.getInt(6),
                        attemptCount = cursor.getInt(7),
                        messageId = cursor.getString(8),
                        deliveryCheckCount = cursor.getInt(9)
                    )
                )
            }
            rows
        }
    }

    /**
     * Example: with the default of 10 minutes the cutoff is now minus 600 seconds. CLAIMED or
     * SENDING rows claimed before that go back to PENDING, and rows with a NULL claimed_at never
     * match.
     */
    fun resetStuckJobs(db: SQLiteDatabase, olderThanMinutes: Int = 10) {
        val cutoffSec = System.currentTimeMillis() / 1000 - olderThanMinutes * 60L
        val values = ContentValues().apply {
            put("status", SmsJobStatus.PENDING)
            putNull("claimed_at")
            putNull("worker_tag")
        }
        db.update(
            TABLE,
            values,
            "status IN (?,?) AND claimed_at < ?",
            arrayOf(
                SmsJobStatus.CLAIMED.toString(),
                SmsJobStatus.SENDING.toString(),
                cutoffSec.toString()
            )
        )
    }

    private fun getAttemptCount(db: SQLiteDatabase, id: Int): Int {
        return db.rawQuery(
            "SELECT attempt_count FROM $TABLE WHERE id = ?",
            arrayOf(id.toString())
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }
}
