package com.lanvalix.app.logging

import androidx.work.ListenableWorker

/**
 * Lightweight helper that wraps a `CoroutineWorker.doWork()` block to
 * record start / finish / result metadata into [LogsDatabase].
 */
object WorkerStatusTracker {
    /**
     * Wraps [block] in start / finish records in [LogsDatabase].
     * Returns the same [ListenableWorker.Result] that [block]
     * produces, so the caller can `return WorkerStatusTracker.track(...) { ... }`.
     *
     * If [block] throws, the failure is recorded with result
     * "exception" and the exception is rethrown.
     */
    suspend inline fun track(
        workerName: String,
        block: suspend () -> ListenableWorker.Result,
    ): ListenableWorker.Result {
        // The start is recorded before the try, so if this call throws, no finish record is
        // written and the exception propagates unwrapped.
        LogsDatabase.recordWorkerStart(workerName)
        // Starts as "exception" so the finally block records that tag whenever block() throws
        // before a tag is assigned.
        var resultTag: String = "exception"
        try {
            val computed = block()
            // Any Result subclass other than the three standard ones is tagged "unknown" but still
            // returned unchanged.
            resultTag = when (computed) {
                is ListenableWorker.Result.Success -> "success"
                is ListenableWorker.Result.Retry -> "retry"
                is ListenableWorker.Result.Failure -> "failure"
                else -> "unknown"
            }
            return computed
        } finally {
            // Always record — including when the block threw, in which
            // case the tag is still "exception".
            LogsDatabase.recordWorkerFinish(workerName, resultTag)
        }
    }
}
