package com.lanvalix.app.sms_center.workers

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.lanvalix.app.logging.LogsDatabase
import com.lanvalix.app.sms_center.data.AppSqliteHelper
import com.lanvalix.app.sms_center.data.CampaignRecipientRepository
import com.lanvalix.app.sms_center.data.CampaignRecipientStatus
import com.lanvalix.app.sms_center.data.RecipientSyncRow
import com.lanvalix.app.sms_center.data.SmsJobStatus

import java.util.concurrent.TimeUnit

/**
 * CampaignStatusSyncWorker
 * ─────────────────────────────────────────────────────────────────────────────
 * Syncs campaign recipient statuses from the current state of
 * sms_send_queue_table.
 *
 * Mapping (queue.status → recipient.status):
 *   0, 1, 2 → 0
 *   3, 4    → 1
 *   5       → 2
 *   6, 7, 9 → 3
 *   8       → 4
 *   other   → 0
 *
 * SELF-RESCHEDULE:
 *   After completing, the worker checks if any recipients are still
 *   non-terminal. If yes, it re-enqueues itself after
 *   RESCHEDULE_DELAY_MINUTES. If no active recipients remain,
 *   the worker stops — WorkManager has no scheduled future runs for this name.
 */
class CampaignStatusSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    private val TAG = "CampaignStatusSyncWorker"

    companion object {
        const val WORK_NAME = "campaign_status_sync"
        /**
         * Delay between self-scheduled syncs while any recipient is still non-terminal.
         */
        private const val RESCHEDULE_DELAY_MINUTES = 10L

        /** Trigger an immediate sync — safe to call multiple times (KEEP policy). */
        fun triggerNow(context: Context) {
            val request = OneTimeWorkRequest.Builder(CampaignStatusSyncWorker::class.java)
                .addTag(WORK_NAME)
                .build()
            // KEEP leaves any pending or running sync in place, including a delayed rescheduled
            // one, so repeated calls never stack runs.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.KEEP,   // don't stack — one sync at a time
                request
            )
        }

        private fun scheduleNext(context: Context) {
            val request = OneTimeWorkRequest.Builder(CampaignStatusSyncWorker::class.java)
                .setInitialDelay(RESCHEDULE_DELAY_MINUTES, TimeUnit.MINUTES)
                .addTag(WORK_NAME)
                .build()
            // This is called from inside the running worker under the same unique name: KEEP would
            // drop the new request and REPLACE would cancel this run, so the request is appended
            // and waits for this run to end.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request
            )
        }
    }

    override suspend fun doWork(): Result {
        LogsDatabase.recordWorkerStart(WORK_NAME)
        val workerResult: Result
        val workerResultStr: String
        try {
        workerResult = run {
        val db = try {
            AppSqliteHelper.open(applicationContext)
        } catch (e: Exception) {
            Log.e(TAG, "DB open failed: ${e.message}")
            // The finish record is still written below with a failure result, because the block
            // returns a value instead of throwing.
            return@run Result.failure()
        }

        try {
            val rows = CampaignRecipientRepository.getNonTerminalWithQueueStatus(db)
            Log.d(TAG, "Syncing ${rows.size} non-terminal recipients")

            // Every non-terminal recipient is updated before deciding whether to reschedule, so
            // the check sees the refreshed statuses.
            for (row in rows) { syncRow(db, row) }

            // ── Self-reschedule ────────────────────────────────────────────────
            // Keep running as long as there are non-terminal recipients.
            if (CampaignRecipientRepository.hasNonTerminalRecipients(db)) {
                scheduleNext(applicationContext)
            } else {
                Log.d(TAG, "No more non-terminal recipients — stopping self-reschedule")
            }

            Result.success()
        } finally {
            if (db.isOpen) db.close()
        }
        }
            workerResultStr = when (workerResult) {
                is ListenableWorker.Result.Success -> "success"
                is ListenableWorker.Result.Retry -> "retry"
                is ListenableWorker.Result.Failure -> "failure"
                else -> "unknown"
            }
        } catch (e: Throwable) {
            LogsDatabase.recordWorkerFinish(WORK_NAME, "exception")
            throw e
        }
        LogsDatabase.recordWorkerFinish(WORK_NAME, workerResultStr)
        return workerResult
    }

    private fun syncRow(db: SQLiteDatabase, row: RecipientSyncRow) {
        val newStatus = mapQueueStatusToRecipientStatus(row.queueStatus)
        // The update is skipped only when the status is unchanged and the queue holds no message
        // id, finalization time or error to copy over.
        if (newStatus == row.recipientStatus &&
            row.messageId == null && row.finalizedAt == null && row.lastError == null) return

        // Set sentAt when the recipient leaves PENDING
        val sentAt = if (row.recipientStatus == CampaignRecipientStatus.PENDING && newStatus != CampaignRecipientStatus.PENDING)
            System.currentTimeMillis() / 1000
        else null

        CampaignRecipientRepository.updateStatus(
            db            = db,
            recipientId   = row.recipientId,
            status        = newStatus,
            providerMessageId = row.messageId,
            deliveryStatus= row.deliveryStatus,
            sentAt        = sentAt,
            finalizedAt   = row.finalizedAt,
            lastError     = row.lastError
        )
    }

    /**
     * Queue statuses that are not known map back to 0, so such a recipient stays non-terminal and
     * keeps the sync rescheduling.
     */
    private fun mapQueueStatusToRecipientStatus(queueStatus: Int) = when (queueStatus) {
        SmsJobStatus.PENDING, SmsJobStatus.CLAIMED, SmsJobStatus.SENDING -> CampaignRecipientStatus.PENDING
        SmsJobStatus.SENT_TO_PROVIDER, SmsJobStatus.DELIVERY_CHECKING -> CampaignRecipientStatus.SENT
        SmsJobStatus.DELIVERED -> CampaignRecipientStatus.DELIVERED
        SmsJobStatus.DELIVERY_FAILED, SmsJobStatus.DELIVERY_UNKNOWN, SmsJobStatus.FAILED_PERMANENT ->
            CampaignRecipientStatus.FAILED
        SmsJobStatus.FAILED_RETRY -> CampaignRecipientStatus.RETRYING
        else -> CampaignRecipientStatus.PENDING
    }
}
