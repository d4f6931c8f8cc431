/*
 * Runs one SMS send pass under WorkManager. It records a worker start, calls SmsWorkerUseCase and
 * maps its WorkerRunResult to a WorkManager Result, then records the finish with an outcome
 * string. A failed run writes an error log entry and asks for a retry. A successful run that
 * handled records enqueues a DeliveryCheckWorker five minutes later. The finish is recorded in a
 * finally block, so it is written even when the use case throws.
 */
package com.lanvalix.app.sms_center.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.lanvalix.app.logging.ErrorLogEntry
import com.lanvalix.app.logging.LogsDatabase
import com.lanvalix.app.sms_center.usecase.SmsWorkerUseCase
import com.lanvalix.app.sms_center.usecase.WorkerRunResult
import java.util.concurrent.TimeUnit

/**
 * WorkManager worker that sends pending SMS.
 * Delegates the sending to [SmsWorkerUseCase].
 */
class SmsWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        const val WORK_NAME = "sms_send_worker"
    }

    override suspend fun doWork(): Result {
        LogsDatabase.recordWorkerStart(WORK_NAME)
        // This value is only kept if execute or insertError throws before the when below reassigns
        // it, so the finally block then records "exception".
        var outcome = "exception"
        return try {
        val result: WorkerRunResult = SmsWorkerUseCase().execute(applicationContext)

        val appResult = if (!result.success) {
            // Log the failure to the error log
            LogsDatabase.insertError(
                ErrorLogEntry(
                    module = "BackgroundWorker",
                    feature = "Sms",
                    source = "SmsWorker",
                    message = result.message ?: "SmsWorkerUseCase.execute failed"
                )
            )
            // Retry lets WorkManager run this worker again later under its backoff policy instead
            // of ending the work as failed.
            Result.retry()
        } else {
            // After sending a batch, queue a delivery check in 5 min
            if (result.recordsProcessed > 0) {
                scheduleDeliveryCheck()
            }
            Result.success()
        }
        // Here appResult can only be success or retry, so this path never records the failure or
        // unknown labels.
        outcome = when (appResult) {
            is Result.Success -> "success"
            is Result.Retry -> "retry"
            is Result.Failure -> "failure"
            else -> "unknown"
        }
        appResult
        } finally {
            LogsDatabase.recordWorkerFinish(WORK_NAME, outcome)
        }
    }

    /**
     * The request is plain enqueue rather than unique work, so several successful batches within
     * five minutes each queue their own delivery check.
     */
    private fun scheduleDeliveryCheck() {
        val checkRequest = OneTimeWorkRequestBuilder<DeliveryCheckWorker>()
            .setInitialDelay(5, TimeUnit.MINUTES)
            .addTag("delivery_check")
            .build()
        WorkManager.getInstance(applicationContext).enqueue(checkRequest)
    }
}
