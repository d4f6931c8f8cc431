/*
 * Runs BirthdayCampaignUseCase once as a WorkManager coroutine job and turns its result into
 * success or failure, never retry. A start record is written before the use case runs. A finish
 * record is written after it, either with the result name or with "exception" when something is
 * thrown.
 */
package com.lanvalix.app.sms_center.workers

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

import com.lanvalix.app.logging.ErrorLogEntry
import com.lanvalix.app.logging.LogsDatabase
import com.lanvalix.app.sms_center.usecase.BirthdayCampaignUseCase
import com.lanvalix.app.sms_center.usecase.WorkerRunResult

/**
 * BirthdayCampaignWorker — runs BirthdayCampaignUseCase and records the worker status.
 */
class BirthdayCampaignWorker(
        context: Context,
        params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        const val WORK_NAME = "birthday_campaign_worker"
    }

    override suspend fun doWork(): Result {
        // Written before the use case runs, so every run leaves a start record even if it then
        // throws.
        LogsDatabase.recordWorkerStart(WORK_NAME)
        val workerResult: Result
        val workerResultStr: String
        try {
            val useCaseResult: WorkerRunResult = BirthdayCampaignUseCase().execute(applicationContext)

            // An unsuccessful use case logs an error entry and ends in failure, so WorkManager
            // does not retry it.
            workerResult = if (useCaseResult.success) {
                Result.success()
            } else {
                LogsDatabase.insertError(
                    ErrorLogEntry(
                        module = "BackgroundWorker",
                        feature = "CustomerClub",
                        source = "BirthdayCampaignWorker",
                        message = useCaseResult.message ?: "BirthdayCampaignUseCase.execute failed",
                    )
                )
                Result.failure()
            }
            // Only success or failure comes from above. The else branch is there because the when
            // has to cover every subtype of Result.
            workerResultStr = when (workerResult) {
                is ListenableWorker.Result.Success -> "success"
                is ListenableWorker.Result.Retry -> "retry"
                is ListenableWorker.Result.Failure -> "failure"
                else -> "unknown"
            }
        } catch (e: Throwable) {
            // The throwable is rethrown after "exception" is recorded, so the normal finish record
            // at the end is skipped.
            LogsDatabase.recordWorkerFinish(WORK_NAME, "exception")
            throw e
        }
        LogsDatabase.recordWorkerFinish(WORK_NAME, workerResultStr)
        return workerResult
    }
}
