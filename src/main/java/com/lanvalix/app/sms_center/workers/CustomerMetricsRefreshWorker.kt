/*
 * Runs the customer metrics refresh use case in the background and turns its outcome into a
 * WorkManager result. A start record is written before each run and a finish record with its
 * status after it. An unsuccessful outcome is logged as an error, then retried if the use case
 * marks it retryable and the attempt count is below 3; otherwise the run fails.
 */
package com.lanvalix.app.sms_center.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.lanvalix.app.logging.ErrorLogEntry
import com.lanvalix.app.logging.LogsDatabase
import com.lanvalix.app.sms_center.usecase.CustomerMetricsRefreshUseCase

/**
 * Background worker that refreshes customer aggregated metrics.
 *
 * Delegates business logic to [CustomerMetricsRefreshUseCase].
 */
class CustomerMetricsRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        LogsDatabase.recordWorkerStart(WORK_NAME)
        var resultStatus = "unknown"
        val result = try {
            val out = CustomerMetricsRefreshUseCase().execute(applicationContext)
            if (!out.success) {
                LogsDatabase.insertError(
                    ErrorLogEntry(
                        module = "BackgroundWorker",
                        feature = "CustomerClub",
                        source = "CustomerMetricsRefreshWorker",
                        message = out.message ?: "CustomerMetricsRefreshUseCase.execute failed",
                    ),
                )
                // The limit of 3 is written inline here. Since runAttemptCount starts at 0, up to
                // three retries are requested, and a fourth run that still fails reports failure.
                if (out.retryable && runAttemptCount < 3) {
                    Result.retry().also { resultStatus = "retry" }
                } else {
                    Result.failure().also { resultStatus = "failure" }
                }
            } else {
                Result.success().also { resultStatus = "success" }
            }
        } catch (e: Throwable) {
            // Recording the finish here keeps every start paired with a finish entry, because the
            // rethrow bypasses the record after the try block.
            LogsDatabase.recordWorkerFinish(WORK_NAME, "exception")
            throw e
        }
        LogsDatabase.recordWorkerFinish(WORK_NAME, resultStatus)
        return result
    }

    companion object {
        const val WORK_NAME = "customer_metrics_refresh_worker"
    }
}
