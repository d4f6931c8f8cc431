/*
 * Runs when the daily report alarm fires: it enqueues DailySmsWorker and re-arms the alarm for the
 * next occurrence. The alarm is a one-shot exact alarm, so this rescheduling step keeps the report
 * daily. The time is re-read from sms_config_table on every firing, so a changed setting takes
 * effect from the next run.
 */
package com.lanvalix.app.sms_center.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.lanvalix.app.sms_center.data.AppSqliteHelper
import com.lanvalix.app.sms_center.workers.DailySmsWorker

/**
 * 📊 DailySmsAlarmReceiver
 *
 * Kurulan alarm saatinde tetiklenir.
 * Görevi: DailySmsWorker'ı enqueue etmek.
 * Worker başlatıldıktan sonra aynı saatten bir sonraki gün için yeniden kurar.
 */
class DailySmsAlarmReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "DailySmsAlarmReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "Daily SMS alarm fired → enqueuing worker")

        // 1. Worker'ı kuyruğa al
        val workRequest = OneTimeWorkRequestBuilder<DailySmsWorker>()
            .addTag(DailySmsWorker.WORK_NAME)
            .build()

        // A plain enqueue, not unique work, so each firing adds a separate DailySmsWorker request.
        WorkManager.getInstance(context).enqueue(workRequest)

        // 2. Yarın için yeniden kur
        rescheduleForTomorrow(context)
    }

    private fun rescheduleForTomorrow(context: Context) {
        try {
            val db = AppSqliteHelper.open(context)
            val cursor = db.rawQuery(
                "SELECT daily_sales_sms_time FROM sms_config_table WHERE id = 1",
                null
            )
            var time = "20:00"
            // A missing row or NULL time falls back to 20:00, as in BootCompletedReceiver.
            cursor.use { if (it.moveToFirst()) time = it.getString(0) ?: "20:00" }
            db.close()

            // Same parsing as the boot path: "18:30" gives 18 and 30, unparsable parts fall back
            // to 20 and 0.
            val parts  = time.split(":")
            val hour   = parts.getOrNull(0)?.toIntOrNull() ?: 20
            val minute = parts.getOrNull(1)?.toIntOrNull() ?: 0

            // Since the alarm fired at or after the stored time, the target is usually already
            // past and moves to tomorrow. If the stored time was changed to later today, the alarm
            // is set for today.
            BootCompletedReceiver.scheduleDailyAlarm(context, hour, minute)
            Log.d(TAG, "Next alarm set → tomorrow $hour:$minute")
        } catch (e: Exception) {
            Log.e(TAG, "Reschedule error: ${e.message}")
        }
    }
}
