/*
 * Runs one step of an SMS send queue for each call. execute opens the database, runs the
 * repository's stuck-job reset, and claims at most one job. It then checks the worker config, the
 * DemoSmsLimiter quota and the job's attempt count, in that order. Only then does it call the
 * SmsGateway and write the outcome back to the job row. dryRun only counts due rows and sends
 * nothing. Each call opens its own database handle and closes it in a finally block, so no
 * connection is shared between calls.
 */
package com.lanvalix.app.sms_center.usecase

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import com.lanvalix.app.sms_center.data.AppSqliteHelper
import com.lanvalix.app.sms_center.data.DemoSmsLimiter
import com.lanvalix.app.sms_center.data.SmsJob
import com.lanvalix.app.sms_center.data.SmsQueueRepository
import com.lanvalix.app.sms_center.data.SmsSendPermission
import com.lanvalix.app.sms_center.data.SmsWorkerConfigReader
import com.lanvalix.app.sms_center.data.WorkerConfig
import com.lanvalix.app.sms_center.gateway.SmsGateway
import com.lanvalix.app.sms_center.gateway.SmsGatewayFactory
import com.lanvalix.app.sms_center.gateway.SmsGatewayResult

import org.json.JSONException

/**
 * SmsWorkerUseCase
 * ─────────────────────────────────────────────────────────────────────────────
 * Processes ONE SMS job from sms_send_queue_table per worker run.
 * Integrates:
 *   ① resetStuckJobs()       — recovers jobs stuck in processing
 *   ② claimNextJob()         — claims the next eligible job
 *   ③ send via SmsGateway
 *   ④ DemoSmsLimiter         — quota gate before sending
 *   ⑤ retry until 4 attempts → FAILED_PERMANENT
 */
class SmsWorkerUseCase(
  private val gateway: SmsGateway = SmsGatewayFactory.create()
) {

  private val TAG = "SmsWorkerUseCase"

  // ── dryRun: counts eligible jobs without sending ─────────────────────────

  suspend fun dryRun(context: Context): WorkerRunResult {
    // If the database cannot be opened, a failed dry-run result is returned instead of an
    // exception.
    val db = try {
      AppSqliteHelper.open(context)
    } catch (e: Exception) {
      return WorkerRunResult(success = false, recordsProcessed = 0,
        message = "DB open failed: ${e.message}", isDryRun = true)
    }
    return try {
      // Timestamps are in epoch seconds: a clock reading of 5_000_999 ms becomes 5000 here.
      val now = System.currentTimeMillis() / 1000
      // Counts status 0 rows whose scheduled_at is due plus status 8 rows whose next_attempt_at is
      // due, skipping canceled rows; both placeholders get the same now.
      val cursor = db.rawQuery("""
        SELECT COUNT(*) FROM sms_send_queue_table
        WHERE ((status = 0 AND scheduled_at <= ?)
           OR (status = 8 AND next_attempt_at <= ?))
          AND canceled_at IS NULL
      """.trimIndent(), arrayOf(now.toString(), now.toString()))
      // COUNT(*) returns one row even for an empty table; the 0 fallback only covers an empty
      // cursor.
      val count = cursor.use { if (it.moveToFirst()) it.getInt(0) else 0 }
      WorkerRunResult(success = true, recordsProcessed = count,
        message = "$count pending job(s) eligible to send", isDryRun = true)
    } catch (e: Exception) {
      WorkerRunResult(success = false, recordsProcessed = 0,
        message = e.message, isDryRun = true)
    } finally {
      // Runs after either result is built, so the handle is closed on both paths.
      if (db.isOpen) db.close()
    }
  }

  // ── execute entry point (real send + limiter) ────────────────────────────

  @Throws(JSONException::class)
  suspend fun execute(context: Context): WorkerRunResult {
    val db = try {
      AppSqliteHelper.open(context)
    } catch (e: Exception) {
      Log.e(TAG, "DB open failed: ${e.message}")
      return WorkerRunResult(success = false, recordsProcessed = 0,
        message = "DB open failed: ${e.message}")
    }
    try {
      // Runs on every execute, before the claim.
      SmsQueueRepository.resetStuckJobs(db)

      // The lock owner tag comes from the current milliseconds, so two runs started in the same
      // millisecond share a tag.
      val lockedBy = "usecase-${System.currentTimeMillis()}"
      val job = SmsQueueRepository.claimNextJob(db, lockedBy)

      // With nothing to claim, the run counts as successful and the database is left as it is.
      if (job == null) {
        return WorkerRunResult(success = true, recordsProcessed = 0,
          message = "No pending jobs")
      }

      Log.d(TAG, "Claimed job id=${job.id} mobile=${job.mobile}")

      val config = SmsWorkerConfigReader.read(db)
      // The job is already claimed at this point, so it is marked for blocked retry with a reason
      // instead of being left in its claimed state.
      if (config == null || !config.isReady) {
        Log.e(TAG, "WorkerConfig not ready")
        SmsQueueRepository.markBlockedRetry(db, job.id, "config_not_ready")
        return WorkerRunResult(success = false, recordsProcessed = 0,
          message = "WorkerConfig not ready")
      }

      val permission = DemoSmsLimiter.canSend(db, config)
      if (permission is SmsSendPermission.Denied) {
        Log.w(TAG, "Job ${job.id} denied by DemoSmsLimiter: ${permission.reason}")
        // The limiter reason is stored with a "denied_" prefix, but the run itself reports success
        // with 0 processed.
        SmsQueueRepository.markBlockedRetry(db, job.id, "denied_${permission.reason}")
        return WorkerRunResult(success = true, recordsProcessed = 0,
          message = "Denied by DemoSmsLimiter: ${permission.reason}")
      }

      // Attempt count check (max attempts = 4)
      if (job.attemptCount >= 4) {
        // A job whose recorded attempts are already 4 or more is closed out here and never reaches
        // the gateway.
        SmsQueueRepository.markFailedPermanent(db, job.id, "max_attempts_reached", job.attemptCount)
        Log.w(TAG, "Job ${job.id} reached max attempts -> FAILED_PERMANENT")
        return WorkerRunResult(success = true, recordsProcessed = 0,
          message = "Job ${job.id} reached max attempts")
      }

      // This is the only path that sends. Any JSONException from it propagates to the caller after
      // the finally block closes the database.
      return sendViaGateway(db, job, config)

    } finally {
      if (db.isOpen) db.close()
    }
  }

  // ── gateway send + result handling ───────────────────────────────────────

  @Throws(JSONException::class)
  private fun sendViaGateway(
    db: SQLiteDatabase,
    job: SmsJob,
    config: WorkerConfig
  ): WorkerRunResult {
    val result = gateway.send(
      mobile = job.mobile,
      message = job.message,
      invoiceId = job.invoiceId,
      config = config
    )

    return when (result) {
      is SmsGatewayResult.Success -> {
        // Success stores the provider messageId and sendDate. This is the only result with
        // recordsProcessed = 1.
        SmsQueueRepository.markSentToProvider(db, job.id, result.messageId, result.sendDate)
        Log.d(TAG, "Job ${job.id} sent -> messageId=${result.messageId}")
        WorkerRunResult(success = true, recordsProcessed = 1,
          message = "Job ${job.id} sent (messageId=${result.messageId})")
      }
      is SmsGatewayResult.Failure -> {
        // A provider failure is written to the job, and the run still reports success with 0
        // processed.
        handleApiError(db, job, result.error)
        WorkerRunResult(success = true, recordsProcessed = 0,
          message = "Job ${job.id} failed: ${result.error}")
      }
    }
  }

  private fun handleApiError(db: SQLiteDatabase, job: SmsJob, error: String) {
    // Jobs arriving from execute already passed the attempts check, so they have fewer than 4 here
    // and are marked for retry.
    val attempts = job.attemptCount
    // 4 or more attempts: go PERMANENT
    if (attempts >= 4) {
      SmsQueueRepository.markFailedPermanent(db, job.id, error, attempts)
    } else {
      SmsQueueRepository.markFailedRetry(db, job.id, error, attempts)
    }
  }
}
