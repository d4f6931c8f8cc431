/*
 * Runs InactiveCampaignUseCase once per work request and turns its outcome into a WorkManager
 * result, with start and finish records in LogsDatabase under WORK_NAME. An unsuccessful outcome
 * is also saved as an error entry and ends as failure, which WorkManager does not retry. A thrown
 * exception records an "exception" finish and is rethrown.
 */
package com.lanvalix.app.sms_center.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.lanvalix.app.logging.ErrorLogEntry
import com.lanvalix.app.logging.LogsDatabase
import com.lanvalix.app.sms_center.usecase.InactiveCampaignUseCase

class InactiveCampaignWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        LogsDatabase.recordWorkerStart(WORK_NAME)
        val result = try {
            val result = InactiveCampaignUseCase().execute(applicationContext)

            when {
                !result.success -> {
                    // A null message falls back to fixed text, so the error entry always has one.
                    val msg = result.message ?: "InactiveCampaignUseCase.execute failed"
                    LogsDatabase.insertError(
                        ErrorLogEntry(
                            module = "BackgroundWorker",
                            feature = "CustomerClub",
                            source = "InactiveCampaignWorker",
                            message = msg
                        )
                    )
                    Result.failure()
                }
                else -> Result.success()
            }
        } catch (e: Throwable) {
            LogsDatabase.recordWorkerFinish(WORK_NAME, "exception")
            throw e
        }

        // The block above only yields success or failure, so the retry and else branches are not
        // reached from it.
        val status = when (result) {
            is Result.Success -> "success"
            is Result.Retry -> "retry"
            is Result.Failure -> "failure"
            else -> "unknown"
        }
        LogsDatabase.recordWorkerFinish(WORK_NAME, status)
        return result
    }

    companion object {
        const val WORK_NAME = "inactive_campaign_worker"
    }
}
