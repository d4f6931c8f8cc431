package com.lanvalix.app.sms_center.usecase

/**
 * Result from a worker run.
 */
data class WorkerRunResult(
  val success: Boolean,
  val recordsProcessed: Int,
  val message: String? = null,
  val isDryRun: Boolean = false,
  val retryable: Boolean = false
)
