/*
 * Polls a message-status endpoint for each queued SMS job that has a message id and writes the
 * answer back to that job's row in the local SQLite queue. doWork opens the database, reads the
 * worker config, hands each job to checkDelivery and closes the database. checkDelivery lowers the
 * shared nextCheckCount whenever a job stays non-final, and after the loop doWork passes that
 * value to scheduleNextCheck. Each run writes a start entry and one finish entry, either its
 * result or "exception", under WORK_NAME in LogsDatabase.
 */
package com.lanvalix.app.sms_center.workers

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.lanvalix.app.logging.LogsDatabase
import com.lanvalix.app.network.ApiEndpointManager
import com.lanvalix.app.network.NetworkClientProvider
import com.lanvalix.app.sms_center.data.AppSqliteHelper
import com.lanvalix.app.sms_center.data.SmsJob
import com.lanvalix.app.sms_center.data.SmsJobStatus
import com.lanvalix.app.sms_center.data.SmsQueueRepository
import com.lanvalix.app.sms_center.data.SmsWorkerConfigReader
import com.lanvalix.app.sms_center.data.WorkerConfig
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Checks delivery status for queued SMS jobs, polling at most maxChecks times per job; a run with
 * checks that end non-final enqueues one more run of this worker, with a delay that grows with the
 * lowest of their check counts.
 */
class DeliveryCheckWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    private val tag = "DeliveryCheckWorker"
    /**
     * Counts 1 to maxChecks each send a status request; the check that would reach 6 marks the job
     * DELIVERY_UNKNOWN and sends no request.
     */
    private val maxChecks = 5
    /** The lowest check count among this run's jobs still pending, or null when none is. */
    private var nextCheckCount: Int? = null

    override suspend fun doWork(): Result {
        LogsDatabase.recordWorkerStart(WORK_NAME)
        val result = try {
            // The labelled return@run exits still yield a Result, so early exits reach the finish
            // record below.
            run {
                val db = try {
                    AppSqliteHelper.open(applicationContext)
                } catch (e: Exception) {
                    Log.e(tag, "DB open failed: ${e.message}")
                    // If the database can't be opened, the run ends as failure and no follow-up is
                    // booked.
                    return@run Result.failure()
                }

                try {
                    val config = SmsWorkerConfigReader.read(db)
                    // A missing or unready config returns success, so WorkManager won't retry. No
                    // follow-up is booked because nextCheckCount is still null.
                    if (config == null || !config.isReady) {
                        Log.w(tag, "Config not ready -> skip delivery check")
                        return@run Result.success()
                    }

                    val jobs = SmsQueueRepository.getJobsForDeliveryCheck(db)
                    Log.d(tag, "Checking delivery for ${jobs.size} jobs")

                    for (job in jobs) {
                        // Jobs without a messageId are skipped, and their check count is not
                        // advanced.
                        if (job.messageId != null) {
                            checkDelivery(db, job, config)
                        }
                    }
                    // Example: two jobs left pending at counts 2 and 4 give nextCheckCount 2, so
                    // one follow-up run is booked 60 minutes out.
                    nextCheckCount?.let { scheduleNextCheck(it) }
                    Result.success()
                } finally {
                    // The finally also runs on the early return for an unready config, so the
                    // handle is closed on every path once opened.
                    if (db.isOpen) db.close()
                }
            }
        } catch (e: Throwable) {
            // Records the exception finish and rethrows, so the status record below is skipped for
            // this run.
            LogsDatabase.recordWorkerFinish(WORK_NAME, "exception")
            throw e
        }

        val status = when (result) {
            is Result.Success -> "success"
            is Result.Retry -> "retry"
            is Result.Failure -> "failure"
            else -> "unknown"
        }
        LogsDatabase.recordWorkerFinish(WORK_NAME, status)
        return result
    }

    private fun checkDelivery(db: SQLiteDatabase, job: SmsJob, config: WorkerConfig) {
        // The stored count is raised before any request, so the value written back is this check's
        // number; a job checked twice before is now on check 3.
        val currentCheckCount = job.deliveryCheckCount + 1

        // Example: a stored count of 5 gives 6, which is over maxChecks. The job is closed with a
        // timestamp and doesn't lower nextCheckCount.
        if (currentCheckCount > maxChecks) {
            SmsQueueRepository.updateDeliveryStatus(
                db, job.id, SmsJobStatus.DELIVERY_UNKNOWN,
                "UNKNOWN", "max checks reached", currentCheckCount, System.currentTimeMillis()
            )
            Log.w(tag, "Job ${job.id} -> DELIVERY_UNKNOWN after $currentCheckCount checks")
            return
        }

        try {
            val jsonMedia = "application/json; charset=utf-8".toMediaTypeOrNull()
            val payload = JSONObject().apply {
                // A messageId that doesn't parse as a Long is sent as 0.
                put("messageId", job.messageId?.toLongOrNull() ?: 0L)
            }.toString()

            // The lambda builds the request for each base URL it is given, and the path is
            // appended to baseUrl with no separator.
            val response = NetworkClientProvider.executeWithFailover(
                ApiEndpointManager.payamkotah(config.payamkotahBaseUrl)
            ) { baseUrl ->
                Request.Builder()
                    .url("${baseUrl}GetMessageStatus")
                    .addHeader("ApiKey", config.resolvedApiKey ?: "")
                    .post(payload.toRequestBody(jsonMedia))
                    .build()
            }

            // The body is read once into a string; a missing body becomes empty.
            val responseBody = response.body?.string() ?: ""

            // An HTTP error keeps the job in DELIVERY_CHECKING, stores the code, e.g. http_503,
            // and still uses up one check.
            if (!response.isSuccessful) {
                SmsQueueRepository.updateDeliveryStatus(
                    db, job.id, SmsJobStatus.DELIVERY_CHECKING,
                    "PENDING_CHECK", "http_${response.code}", currentCheckCount
                )
                // When nextCheckCount is null this sets it to the current count; otherwise it
                // keeps the lower of the two.
                nextCheckCount = minOf(nextCheckCount ?: currentCheckCount, currentCheckCount)
                return
            }

            // An empty or malformed body throws here and is handled by the catch below.
            val json = JSONObject(responseBody)
            // A missing status key gives an empty string, which maps to DELIVERY_CHECKING.
            val deliveryStatus = json.optString("status", "")
            val statusDescription = json.optString("statusDescription", "")

            // Matching is case-insensitive, so "delivered" also maps to DELIVERED.
            val newStatus = when (deliveryStatus.uppercase()) {
                "DELIVERED" -> SmsJobStatus.DELIVERED
                "FAILED", "REJECTED", "BLOCKED" -> SmsJobStatus.DELIVERY_FAILED
                else -> SmsJobStatus.DELIVERY_CHECKING
            }

            // This list must match the DELIVERED and DELIVERY_FAILED statuses above; any other
            // value, including empty, stays pending.
            val isFinal = deliveryStatus.uppercase() in listOf("DELIVERED", "FAILED", "REJECTED", "BLOCKED")

            // Only final statuses get a completion time; pending ones pass null.
            SmsQueueRepository.updateDeliveryStatus(
                db, job.id, newStatus, deliveryStatus, statusDescription,
                currentCheckCount, if (isFinal) System.currentTimeMillis() else null
            )

            if (!isFinal) {
                nextCheckCount = minOf(nextCheckCount ?: currentCheckCount, currentCheckCount)
            }

            Log.d(tag, "Job ${job.id} delivery -> $deliveryStatus (check #$currentCheckCount)")

        } catch (e: Exception) {
            // Any exception here is only logged: the row, its count and nextCheckCount stay
            // unchanged, so this job books no follow-up.
            Log.e(tag, "Delivery check error for job ${job.id}: ${e.message}")
        }
    }

    private fun scheduleNextCheck(checkCount: Int) {
        // The delay grows with the lowest pending count: 1 gives 15 minutes, 2 an hour, 3 six
        // hours, and 4 or more a day.
        val delayMinutes = when (checkCount) {
            1 -> 15L
            2 -> 60L
            3 -> 360L
            else -> 1440L
        }

        // Each request runs a full batch, so a run books only one, after all its jobs are checked.
        val request = OneTimeWorkRequest.Builder(DeliveryCheckWorker::class.java)
            .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
            .addTag("delivery_check")
            .build()

        WorkManager.getInstance(applicationContext).enqueue(request)
    }

    companion object {
        /**
         * This key labels each run's start and finish records in LogsDatabase.
         */
        const val WORK_NAME = "delivery_check_worker"
    }
}
