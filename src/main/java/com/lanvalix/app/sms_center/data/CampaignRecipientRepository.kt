/*
 * Reads and updates campaign recipient rows alongside their send-queue jobs.
 * getNonTerminalWithQueueStatus pairs each unfinished recipient with its queue job's status and
 * results, hasNonTerminalRecipients gives a cheap yes/no for any linked unfinished recipient, and
 * updateStatus writes an outcome back. Unfinished means a status outside
 * CampaignRecipientStatus.TERMINAL.
 */
package com.lanvalix.app.sms_center.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

object CampaignRecipientRepository {

    private const val RECIPIENT_TABLE = "campaign_recipient_table"
    private const val QUEUE_TABLE = "sms_send_queue_table"

    /**
     * The INNER JOIN leaves out recipients with no queue_job_id or whose queue row is gone; with
     * no ORDER BY, SQLite picks which rows fill the limit.
     */
    fun getNonTerminalWithQueueStatus(db: SQLiteDatabase, limit: Int = 300): List<RecipientSyncRow> {
        // setOf keeps insertion order, so this yields "2,3,5,6", which is inlined into the NOT IN
        // list.
        val ids = CampaignRecipientStatus.TERMINAL.joinToString(",")
        db.rawQuery(
            """
            SELECT r.id, r.status, q.status, q.message_id, q.delivery_status, q.finalized_at, q.last_error
            FROM $RECIPIENT_TABLE r
            INNER JOIN $QUEUE_TABLE q ON q.id = r.queue_job_id
            WHERE r.status NOT IN ($ids)
            LIMIT ?
            """.trimIndent(),
            arrayOf(limit.toString())
        ).use { c ->
            val out = mutableListOf<RecipientSyncRow>()
            while (c.moveToNext()) {
                // finalizedAt becomes null for a NULL column, since getLong alone would return 0.
                out += RecipientSyncRow(
                    recipientId = c.getInt(0),
                    recipientStatus = c.getInt(1),
                    queueStatus = c.getInt(2),
                    messageId = c.getString(3),
                    deliveryStatus = c.getString(4),
                    finalizedAt = c.getLong(5).takeIf { !c.isNull(5) },
                    lastError = c.getString(6)
                )
            }
            return out
        }
    }

    fun hasNonTerminalRecipients(db: SQLiteDatabase): Boolean {
        val ids = CampaignRecipientStatus.TERMINAL.joinToString(",")
        db.rawQuery(
            """
            SELECT 1 FROM $RECIPIENT_TABLE
            WHERE status NOT IN ($ids) AND queue_job_id IS NOT NULL
            LIMIT 1
            """.trimIndent(),
            null
        ).use { c -> return c.moveToFirst() }
    }

    fun updateStatus(
        db: SQLiteDatabase,
        recipientId: Int,
        status: Int,
        providerMessageId: String?,
        deliveryStatus: String?,
        sentAt: Long?,
        finalizedAt: Long?,
        lastError: String?
    ) {
        // Only non-null arguments are written, so a null keeps the stored value rather than
        // clearing it, while status and updated_at change on every call; an unknown recipientId
        // updates no row and raises no error.
        val values = ContentValues().apply {
            put("status", status)
            put("updated_at", System.currentTimeMillis())
            if (providerMessageId != null) put("provider_message_id", providerMessageId)
            if (deliveryStatus != null) put("delivery_status", deliveryStatus)
            if (sentAt != null) put("sent_at", sentAt)
            if (finalizedAt != null) put("finalized_at", finalizedAt)
            if (lastError != null) put("last_error", lastError)
        }
        db.update(RECIPIENT_TABLE, values, "id = ?", arrayOf(recipientId.toString()))
    }
}
