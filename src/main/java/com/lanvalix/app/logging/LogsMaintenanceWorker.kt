/*
 * Runs log cleanup as a WorkManager coroutine job and records its start, finish and outcome in
 * worker_status under WORK_NAME. The start is recorded first so the finish update has a row to
 * increment.
 */
package com.lanvalix.app.logging

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

class LogsMaintenanceWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        LogsDatabase.recordWorkerStart(WORK_NAME)
        val result: ListenableWorker.Result
        val status: String
        try {
            LogsDatabase.cleanup()
            result = ListenableWorker.Result.success()
            status = when (result) {
                is ListenableWorker.Result.Success -> "success"
                is ListenableWorker.Result.Retry -> "retry"
                is ListenableWorker.Result.Failure -> "failure"
                else -> "unknown"
            }
        } catch (e: Throwable) {
            // Only throwables escaping cleanup, which logs its own exceptions, reach here; they
            // are recorded as "exception" and rethrown.
            LogsDatabase.recordWorkerFinish(WORK_NAME, "exception")
            throw e
        }
        LogsDatabase.recordWorkerFinish(WORK_NAME, status)
        return result
    }

    companion object {
        const val WORK_NAME = "logs_maintenance_worker"
    }
}
