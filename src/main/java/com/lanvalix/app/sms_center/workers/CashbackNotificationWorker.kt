/*
 * Runs the cashback notification use case in the background and turns its outcome into a
 * WorkManager result. Each run gets a start record before it and a finish record with its status
 * after it. A failed outcome is logged as an error, then retried only when the use case marks it
 * retryable and fewer than MAX_ATTEMPTS runs have happened; otherwise the run fails. Exceptions
 * are recorded as "exception" and rethrown.
 */
package com.lanvalix.app.sms_center.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.lanvalix.app.logging.ErrorLogEntry
import com.lanvalix.app.logging.LogsDatabase
import com.lanvalix.app.sms_center.usecase.CashbackNotificationUseCase

/**
 * Background worker that sends cashback notifications to customers.
 *
 * Delegates to [CashbackNotificationUseCase.execute].
 */
class CashbackNotificationWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        LogsDatabase.recordWorkerStart(WORK_NAME)
        var resultStatus = "unknown"
        val result = try {
            val out = CashbackNotificationUseCase().execute(applicationContext)
            if (!out.success) {
                LogsDatabase.insertError(
                    ErrorLogEntry(
                        module = "BackgroundWorker",
                        feature = "CustomerClub",
                        source = "CashbackNotificationWorker",
                        message = out.message ?: "CashbackNotificationUseCase.execute failed",
                    ),
                )
                // runAttemptCount counts from 0, so runs 0, 1 and 2 may ask for a retry, and a
                // fourth run (count 3) fails.
                if (out.retryable && runAttemptCount < MAX_ATTEMPTS) {
                    Result.retry().also { resultStatus = "retry" }
                } else {
                    Result.failure().also { resultStatus = "failure" }
                }
            } else {
                Result.success().also { resultStatus = "success" }
            }
        } catch (e: Throwable) {
            // The finish has to be recorded here because rethrowing skips the record after the try
            // block.
            LogsDatabase.recordWorkerFinish(WORK_NAME, "exception")
            throw e
        }
        LogsDatabase.recordWorkerFinish(WORK_NAME, resultStatus)
        return result
    }

    companion object {
        const val WORK_NAME = "cashback_notification_worker"
        // Runs allowed before a retryable failure is reported as a final failure.
        private const val MAX_ATTEMPTS = 3
    }
}
