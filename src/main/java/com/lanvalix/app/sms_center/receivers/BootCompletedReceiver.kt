/*
 * Restores the app's scheduled work after the device boots, because AlarmManager alarms do not
 * survive a restart and pending jobs must be restarted. onReceive runs a fixed sequence. It
 * enqueues SmsWorker if queue rows are waiting, re-arms the daily report alarm from
 * sms_config_table, and starts CampaignStatusSyncWorker when recipients are unresolved. It then
 * re-arms the other automation alarms, queues a missed backup, and re-arms the backup alarm from
 * SharedPreferences. The companion's scheduleDailyAlarm and cancelDailyAlarm are shared with
 * DailySmsAlarmReceiver, which calls scheduleDailyAlarm after each firing to keep the one-shot
 * alarm repeating.
 */
package com.lanvalix.app.sms_center.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.lanvalix.app.backup.BackupAlarmReceiver
import com.lanvalix.app.backup.BackupCatchUp
import com.lanvalix.app.backup.BackupPrefsKeys
import com.lanvalix.app.backup.BackupPrefsReader
import com.lanvalix.app.sms_center.data.AppSqliteHelper
import com.lanvalix.app.sms_center.data.CampaignRecipientRepository
import com.lanvalix.app.sms_center.workers.CampaignStatusSyncWorker
import com.lanvalix.app.sms_center.workers.SmsWorker
import java.util.Calendar

/**
 * 📱 BootCompletedReceiver
 *
 * Cihaz restart edildikten sonra:
 * 1. sms_send_queue_table'da bekleyen varsa SmsWorker enqueue eder
 * 2. Günlük hatırlatıcı aktifse alarm'ı yeniden kurar
 * 3. Diğer otomasyon ve yedek alarm'larını yeniden kurar
 */
class BootCompletedReceiver : BroadcastReceiver() {

    /**
     * Static helpers so other receivers and screens can arm or clear the daily alarm without a
     * receiver instance.
     */
    companion object {
        private const val TAG = "BootCompletedReceiver"

        /**
         * Günlük rapor alarm'ını belirtilen saat/dakikaya kurar.
         * Saat geçmişse bir sonraki güne kurar.
         */
        fun scheduleDailyAlarm(context: Context, hour: Int, minute: Int) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Request code 0 plus an Intent for the same component yields the same PendingIntent
            // each time, so a new schedule replaces the previous alarm rather than adding a second
            // one.
            val pi = PendingIntent.getBroadcast(
                context, 0,
                Intent(context, DailySmsAlarmReceiver::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // Starts from the current date and time, so only the clock fields change and the date
            // stays today.
            val cal = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE,      minute)
                set(Calendar.SECOND,      0)
            }
            // A target equal to or earlier than now moves to tomorrow, e.g. at 21:30 a 20:00
            // target becomes 20:00 the next day, while 22:15 stays today.
            if (cal.timeInMillis <= System.currentTimeMillis()) {
                cal.add(Calendar.DAY_OF_YEAR, 1)
            }
            // setExactAndAllowWhileIdle: Doze modunda bile tam saatte çalışır
            am.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                cal.timeInMillis,
                pi
            )
        }

        /** Günlük alarm'ı iptal eder */
        fun cancelDailyAlarm(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Must be built exactly as in scheduleDailyAlarm (same request code, component and
            // flags) for cancel to match the armed alarm.
            val pi = PendingIntent.getBroadcast(
                context, 0,
                Intent(context, DailySmsAlarmReceiver::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            am.cancel(pi)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Both the normal and the direct-boot broadcast are accepted; any other action is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != Intent.ACTION_LOCKED_BOOT_COMPLETED) return

        Log.d(TAG, "Boot completed → restoring SMS schedule")

        // 1. Bekleyen kuyruk işleri varsa worker'ı yeniden kur
        triggerSmsWorkerIfPending(context)

        // 2. Günlük rapor alarm'ını yeniden kur
        rescheduleDailyAlarm(context)

        // 3. CampaignStatusSyncWorker — sonuçlanmamış alıcı varsa polling başlat
        triggerCampaignStatusSyncIfPending(context)

        // 4. Yaklaşan müşteri doğum günü hatırlatıcı alarm'ı
        BirthdayAlarmReceiver.scheduleBirthdayAlarm(context)

        // 5. Günlük müşteri metrik hesaplama alarm'ı
        CustomerMetricsAlarmReceiver.scheduleCustomerMetricsAlarm(context)

        // 6. Pasif müşteri kampanya otomasyonu alarm'ı
        InactiveCampaignAlarmReceiver.scheduleInactiveCampaignAlarm(context)

        // 7. Sadık müşteri kampanya otomasyonu alarm'ı
        LoyalCampaignAlarmReceiver.scheduleLoyalCampaignAlarm(context)

        // 8. Cashback bildirim otomasyonu alarm'ı
        CashbackNotificationAlarmReceiver.scheduleCashbackNotificationAlarm(context)

        // 9. Otomatik yedek — kaçan slot varsa catch-up enqueue et
        //    (cihaz kapalıyken alarm çalışamaz)
        BackupCatchUp.checkAndEnqueueIfMissed(context, "boot")

        // 9b. Yedek alarm'ını yeniden kur —
        //     boot sonrası AlarmManager alarm'ları sıfırlanır.
        rescheduleBackupAlarm(context)
    }

    /**
     * Cihaz boot'undan sonra yedek alarm'ın yeniden kurulması.
     *
     * Önkoşul: backup_enabled=true. SharedPreferences'ten saati okur ve
     * BackupAlarmReceiver.scheduleBackupAlarm çağırır.
     */
    private fun rescheduleBackupAlarm(context: Context) {
        // Errors are logged and swallowed so a failure here does not throw out of onReceive.
        try {
            val prefs = context.getSharedPreferences(
                BackupPrefsKeys.PREFS_FILE_NAME,
                Context.MODE_PRIVATE
            )
            // A missing key counts as disabled, so no alarm is set until backups are explicitly
            // turned on.
            if (!BackupPrefsReader.readBool(prefs, BackupPrefsKeys.ENABLED, false)) {
                Log.d(TAG, "Backup disabled -> alarm not rescheduled")
                return
            }
            val hour = BackupAlarmReceiver.readScheduleHour(prefs)
            val minute = BackupAlarmReceiver.readScheduleMinute(prefs)
            BackupAlarmReceiver.scheduleBackupAlarm(context, hour, minute)
            Log.d(TAG, "Backup alarm rescheduled -> ${hour}:${minute}")
        } catch (e: Exception) {
            Log.e(TAG, "Error rescheduling backup alarm: ${e.message}")
        }
    }

    /**
     * Non-terminal durumda kampanya alıcısı varsa CampaignStatusSyncWorker
     * hemen tetiklenir.
     */
    private fun triggerCampaignStatusSyncIfPending(context: Context) {
        try {
            val db = AppSqliteHelper.open(context)
            // The connection is closed before any work is enqueued, so the worker opens its own
            // database.
            val hasPending = CampaignRecipientRepository.hasNonTerminalRecipients(db)
            db.close()
            if (hasPending) {
                CampaignStatusSyncWorker.triggerNow(context)
                Log.d(TAG, "CampaignStatusSyncWorker enqueued after boot")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking pending campaign recipients: ${e.message}")
        }
    }

    private fun triggerSmsWorkerIfPending(context: Context) {
        try {
            val db = AppSqliteHelper.open(context)
            // COUNT(*) always yields one row; the check only asks whether any row has status 0 or
            // 8.
            val hasPending = db.rawQuery(
                "SELECT COUNT(*) FROM sms_send_queue_table WHERE status IN (0, 8)", null
            ).use { it.moveToFirst() && it.getInt(0) > 0 }
            db.close()

            if (hasPending) {
                // The tag reuses the unique work name, so the work can be looked up or cancelled
                // by either.
                val workRequest = OneTimeWorkRequestBuilder<SmsWorker>()
                    .addTag(SmsWorker.WORK_NAME)
                    .build()
                // APPEND_OR_REPLACE chains this request after an unfinished SmsWorker chain of the
                // same name, or starts a fresh chain if the previous one failed or was cancelled.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    SmsWorker.WORK_NAME,
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    workRequest
                )
                Log.d(TAG, "SmsWorker enqueued after boot")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking pending jobs: ${e.message}")
        }
    }

    private fun rescheduleDailyAlarm(context: Context) {
        try {
            val db = AppSqliteHelper.open(context)
            val cursor = db.rawQuery(
                "SELECT daily_sales_sms_enabled, daily_sales_sms_time FROM sms_config_table WHERE id = 1",
                null
            )
            // If config row 1 is missing, enabled stays false and no alarm is set.
            var enabled = false
            var time    = "20:00"
            cursor.use {
                if (it.moveToFirst()) {
                    enabled = it.getInt(0) == 1
                    // A NULL time column falls back to the 20:00 default.
                    time    = it.getString(1) ?: "20:00"
                }
            }
            db.close()

            if (!enabled) return

            // Parsing example: "07:45" gives 7 and 45, "9" gives 9 and 0, and a non-numeric hour
            // like "ab:30" gives 20 and 30.
            val parts  = time.split(":")
            val hour   = parts.getOrNull(0)?.toIntOrNull() ?: 20
            val minute = parts.getOrNull(1)?.toIntOrNull() ?: 0

            scheduleDailyAlarm(context, hour, minute)
            Log.d(TAG, "Daily alarm rescheduled → $hour:$minute")
        } catch (e: Exception) {
            Log.e(TAG, "Error rescheduling daily alarm: ${e.message}")
        }
    }
}
