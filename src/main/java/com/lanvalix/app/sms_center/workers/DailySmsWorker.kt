/*
 * Sends one SMS with today's sales totals to a configured contact and logs the run. doWork records
 * the start and end status around runDailySms. runDailySms opens the local SQLite database, checks
 * the worker config, the daily-SMS settings row and DemoSmsLimiter, then sums today's invoices and
 * fills the message template. It passes the same open database to sendSms, which posts to the SMS
 * provider and, only on a reported success, calls recordSentForQuota to insert a queue row. The
 * database is closed in a finally block only after sendSms returns, so both helpers must run
 * inside that try.
 */
package com.lanvalix.app.sms_center.workers

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.lanvalix.app.logging.LogsDatabase
import com.lanvalix.app.network.ApiEndpointManager
import com.lanvalix.app.network.NetworkClientProvider
import com.lanvalix.app.sms_center.data.AppSqliteHelper
import com.lanvalix.app.sms_center.data.DemoSmsLimiter
import com.lanvalix.app.sms_center.data.SmsJobStatus
import com.lanvalix.app.sms_center.data.SmsSendPermission
import com.lanvalix.app.sms_center.data.SmsWorkerConfigReader
import com.lanvalix.app.sms_center.data.WorkerConfig
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * CoroutineWorker whose single run sends at most one daily sales SMS; every skip or send error
 * still ends in success, so the worker does not retry.
 */
class DailySmsWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        /**
         * Passed to LogsDatabase as the key for this worker's start and finish records.
         */
        const val WORK_NAME = "daily_sms_worker"
    }

    private val tag = "DailySmsWorker"

    /**
     * Brackets runDailySms with start and finish records, so every run that starts gets exactly
     * one finish record. A thrown exception is recorded as "exception" and rethrown, so the caller
     * still sees it.
     */
    override suspend fun doWork(): Result {
        LogsDatabase.recordWorkerStart(WORK_NAME)
        val result = try {
            runDailySms()
        } catch (e: Throwable) {
            LogsDatabase.recordWorkerFinish(WORK_NAME, "exception")
            throw e
        }
        // Result is not a sealed type, so the else branch is needed for the when to compile.
        val finalStatus = when (result) {
            is Result.Success -> "success"
            is Result.Retry -> "retry"
            is Result.Failure -> "failure"
            else -> "unknown"
        }
        LogsDatabase.recordWorkerFinish(WORK_NAME, finalStatus)
        return result
    }

    /**
     * Returns failure only when the database cannot be opened. Every skip, and every send that
     * reaches sendSms, returns success. Exceptions from the queries are not caught here and
     * propagate to doWork.
     */
    private fun runDailySms(): Result {
        val db = try {
            AppSqliteHelper.open(applicationContext)
        } catch (e: Exception) {
            Log.e(tag, "DB open failed: ${e.message}")
            return Result.failure()
        }

        try {
            val config = SmsWorkerConfigReader.read(db)
            // A missing or not-ready config is treated as nothing to do, not as an error.
            if (config == null || !config.isReady) {
                Log.w(tag, "Config not ready -> skip daily SMS")
                return Result.success()
            }

            // Reads only the settings row with id 1; if that row is absent, the worker skips.
            val cursor = db.rawQuery(
                "SELECT daily_sales_sms_enabled, daily_sales_sms_text, daily_sales_sms_contact FROM sms_config_table WHERE id = 1",
                null
            )

            var enabled = false
            var template = ""
            var contact = ""
            cursor.use {
                // Returning from inside use still closes the cursor, and the outer finally closes
                // the database.
                if (!it.moveToFirst()) return Result.success()
                // Any stored value other than 1, including 0 or 2, counts as disabled.
                enabled = it.getInt(0) == 1
                template = it.getString(1) ?: ""
                contact = it.getString(2) ?: ""
            }

            if (!enabled || template.isBlank() || contact.isBlank()) {
                Log.d(tag, "Daily SMS disabled or missing contact/template")
                return Result.success()
            }

            // Checked only after the settings, so a disabled SMS never reaches the limiter; a
            // denial is logged and ends the run as a success.
            val permission = DemoSmsLimiter.canSend(db, config)
            if (permission is SmsSendPermission.Denied) {
                Log.w(tag, "Daily SMS denied by DemoSmsLimiter: ${permission.reason}")
                return Result.success()
            }

            // Formatted in the device's default time zone, matching the 'localtime' conversion in
            // the query so both sides use the same calendar day.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            // Returns total sales, invoice count, cash total (payment_method 0) and card total
            // (payment_method 1, 2 or 3) for invoices whose unix-seconds date falls on today.
            // Methods outside 0 to 3 count only toward the total. Per invoice, a positive fixed
            // amount overrides the percentage for the discount, service and tax. Service applies
            // to the discounted subtotal, tax applies to the discounted subtotal plus service, and
            // a delivery fee is added for courier orders. Example: subtotal 1000, discount 10%,
            // service 5%, tax 9%, courier fee 50 gives 900 + 45 + 85.05 + 50 = 1080.05. COALESCE
            // turns an empty day into 0.
            val totalsSql = """
                SELECT
                    COALESCE(SUM(
                        subtotal
                        - CASE
                            WHEN discount_amount > 0 THEN discount_amount
                            ELSE subtotal * discount_percent / 100
                          END
                        + CASE
                            WHEN service_amount > 0 THEN service_amount
                            ELSE (
                                subtotal
                                - CASE
                                    WHEN discount_amount > 0 THEN discount_amount
                                    ELSE subtotal * discount_percent / 100
                                  END
                            ) * service_percent / 100
                          END
                        + CASE
                            WHEN tax_amount > 0 THEN tax_amount
                            ELSE (
                                (
                                    subtotal
                                    - CASE
                                        WHEN discount_amount > 0 THEN discount_amount
                                        ELSE subtotal * discount_percent / 100
                                      END
                                )
                                +
                                CASE
                                    WHEN service_amount > 0 THEN service_amount
                                    ELSE (
                                        subtotal
                                        - CASE
                                            WHEN discount_amount > 0 THEN discount_amount
                                            ELSE subtotal * discount_percent / 100
                                          END
                                    ) * service_percent / 100
                                END
                            ) * tax_percent / 100
                          END
                        + CASE
                            WHEN delivery_by_courier = 1 THEN delivery_fee
                            ELSE 0
                          END
                    ), 0),

                    COUNT(*),

                    COALESCE(SUM(
                        CASE
                            WHEN payment_method = 0 THEN
                                subtotal
                                - CASE
                                    WHEN discount_amount > 0 THEN discount_amount
                                    ELSE subtotal * discount_percent / 100
                                  END
                                + CASE
                                    WHEN service_amount > 0 THEN service_amount
                                    ELSE (
                                        subtotal
                                        - CASE
                                            WHEN discount_amount > 0 THEN discount_amount
                                            ELSE subtotal * discount_percent / 100
                                          END
                                    ) * service_percent / 100
                                  END
                                + CASE
                                    WHEN tax_amount > 0 THEN tax_amount
                                    ELSE (
                                        (
                                            subtotal
                                            - CASE
                                                WHEN discount_amount > 0 THEN discount_amount
                                                ELSE subtotal * discount_percent / 100
                                              END
                                        )
                                        +
                                        CASE
                                            WHEN service_amount > 0 THEN service_amount
                                            ELSE (
                                                subtotal
                                                - CASE
                                                    WHEN discount_amount > 0 THEN discount_amount
                                                    ELSE subtotal * discount_percent / 100
                                                  END
                                            ) * service_percent / 100
                                        END
                                    ) * tax_percent / 100
                                  END
                                + CASE
                                    WHEN delivery_by_courier = 1 THEN delivery_fee
                                    ELSE 0
                                  END
                            ELSE 0
                        END
                    ), 0),

                    COALESCE(SUM(
                        CASE
                            WHEN payment_method IN (1,2,3) THEN
                                subtotal
                                - CASE
                                    WHEN discount_amount > 0 THEN discount_amount
                                    ELSE subtotal * discount_percent / 100
                                  END
                                + CASE
                                    WHEN service_amount > 0 THEN service_amount
                                    ELSE (
                                        subtotal
                                        - CASE
                                            WHEN discount_amount > 0 THEN discount_amount
                                            ELSE subtotal * discount_percent / 100
                                          END
                                    ) * service_percent / 100
                                  END
                                + CASE
                                    WHEN tax_amount > 0 THEN tax_amount
                                    ELSE (
                                        (
                                            subtotal
                                            - CASE
                                                WHEN discount_amount > 0 THEN discount_amount
                                                ELSE subtotal * discount_percent / 100
                                              END
                                        )
                                        +
                                        CASE
                                            WHEN service_amount > 0 THEN service_amount
                                            ELSE (
                                                subtotal
                                                - CASE
                                                    WHEN discount_amount > 0 THEN discount_amount
                                                    ELSE subtotal * discount_percent / 100
                                                  END
                                            ) * service_percent / 100
                                        END
                                    ) * tax_percent / 100
                                  END
                                + CASE
                                    WHEN delivery_by_courier = 1 THEN delivery_fee
                                    ELSE 0
                                  END
                            ELSE 0
                        END
                    ), 0)

                FROM factor_header_table
                WHERE DATE(date, 'unixepoch', 'localtime') = ?
            """.trimIndent()

            // Default to zero; the aggregate query returns one row even when there are no
            // invoices.
            var totalSales = 0L
            var invoiceCount = 0
            var cashSales = 0L
            var cardSales = 0L

            db.rawQuery(totalsSql, arrayOf(today)).use { totalsCursor ->
                if (totalsCursor.moveToFirst()) {
                    // getLong drops any fractional part of a summed value, so 1080.05 is reported
                    // as 1080.
                    totalSales = totalsCursor.getLong(0)
                    invoiceCount = totalsCursor.getInt(1)
                    cashSales = totalsCursor.getLong(2)
                    cardSales = totalsCursor.getLong(3)
                }
            }

            // "%,d" groups digits using the default locale; in an English locale 1234567 becomes
            // "1,234,567". Placeholders absent from the template are simply not applied, and
            // unknown ones stay as literal text.
            var message = template
                .replace("{total_sales}", "%,d".format(totalSales))
                .replace("{invoice_count}", invoiceCount.toString())
            message = message
                .replace("{cash_total}", "%,d".format(cashSales))
                .replace("{card_total}", "%,d".format(cardSales))
                .replace("{date}", today)

            // sendSms catches its own errors, so success is returned whether or not the SMS went
            // out.
            sendSms(db, config, contact, message, today)
            return Result.success()
        } finally {
            // Closing here, after sendSms, keeps the database usable for recordSentForQuota.
            if (db.isOpen) db.close()
        }
    }

    /**
     * Posts a JSON body with the line number, receptor and message to the provider's SendSingleSMS
     * endpoint. A row is recorded only when the HTTP status is successful and the JSON reply has
     * isSuccess true. Any failure is only logged.
     */
    private fun sendSms(
        db: SQLiteDatabase,
        config: WorkerConfig,
        receptor: String,
        message: String,
        today: String
    ) {
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        val body = JSONObject().apply {
            put("LineNumber", config.lineNumber)
            put("receptor", receptor)
            put("message", message)
        }.toString()

        try {
            // The lambda receives each base URL in turn and appends the path directly, so a base
            // must end with a slash to form a valid URL.
            val response = NetworkClientProvider.executeWithFailover(
                ApiEndpointManager.payamkotah(config.payamkotahBaseUrl)
            ) { base ->
                Request.Builder()
                    .url("${base}SendSingleSMS")
                    .addHeader("ApiKey", config.resolvedApiKey ?: "")
                    .post(RequestBody.create(mediaType, body))
                    .build()
            }

            // The body can be read only once, so it is stored before parsing.
            val responseBody = response.body?.string() ?: ""
            Log.d(tag, "Daily SMS sent -> code=${response.code}")
            if (response.isSuccessful) {
                // A non-JSON reply throws here and is caught by the handler below, so nothing is
                // recorded.
                val json = JSONObject(responseBody)
                if (json.optBoolean("isSuccess", false)) {
                    recordSentForQuota(db, receptor, message, today)
                }
            }
        } catch (e: Exception) {
            // Covers network, HTTP-client and JSON errors alike; the run still ends as a success.
            Log.e(tag, "Daily SMS error: ${e.message}")
        }
    }

    /**
     * Inserts one row into sms_send_queue_table already marked SENT_TO_PROVIDER with attempt_count
     * 1. Invoice fields are 0 because the message is not tied to an invoice. The row is marked by
     * ref_type 1 and a ref_id holding the day.
     */
    private fun recordSentForQuota(
        db: SQLiteDatabase,
        mobile: String,
        message: String,
        today: String
    ) {
        // Seconds, not milliseconds, so created_at and scheduled_at share the unit used by the
        // invoice dates in the query.
        val now = System.currentTimeMillis() / 1000
        // The day as yyyyMMdd serves as the reference id of the daily report
        val day = today.replace("-", "").toIntOrNull() ?: 0
        val values = ContentValues().apply {
            put("mobile", mobile)
            put("invoice_id", 0)
            put("invoice_number", 0)
            put("message", message)
            put("status", SmsJobStatus.SENT_TO_PROVIDER)
            put("created_at", now)
            put("ref_type", 1)
            put("ref_id", day)
            put("scheduled_at", now)
            put("attempt_count", 1)
        }
        db.insert("sms_send_queue_table", null, values)
    }
}
