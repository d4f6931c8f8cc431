package com.lanvalix.app.logging

/**
 * Snapshot of one WorkManager worker's most recent execution, as
 * recorded through [WorkerStatusTracker].
 *
 * @property workerName Tracker key passed to [WorkerStatusTracker.track].
 * @property lastStartedAt When the most recent run began, or null.
 * @property lastFinishedAt When the most recent run finished
 *   (regardless of result), or null.
 * @property lastResult One of "success" / "retry" / "failure" /
 *   "exception" / "unknown", or null. A value of "exception" means
 *   the underlying block threw instead of returning a
 *   [androidx.work.ListenableWorker.Result].
 * @property runCount Number of times the worker has run.
 */
data class WorkerStatusEntry(
    val workerName: String,
    val lastStartedAt: Long?,
    val lastFinishedAt: Long?,
    val lastResult: String?,
    val runCount: Int,
)
