/*
 * Runs the daily automatic backup on the native side. An exact alarm that may fire while the
 * device is idle delivers a broadcast here; the receiver hands the backup to WorkManager as unique
 * work and then sets the next day's alarm. The enabled flag, the charging flag and the schedule
 * hour and minute are all read through BackupPrefsReader, so values written by Dart drive every
 * path. The companion functions are also called by the channel plugin and by the catch-up check,
 * so alarms, manual runs and catch-ups share one unique work name and one PendingIntent.
 */
package com.lanvalix.app.backup

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * AlarmManager tarafından tetiklenir (setExactAndAllowWhileIdle).
 * SADECE onReceive içinde WorkManager'a iş bırakır, doğrudan işlem yapmaz.
 * Bu sayede BroadcastReceiver timeout'u aşılmaz.
 */
class BackupAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        BackupLog.d("BackupAlarmReceiver.onReceive fired at ${System.currentTimeMillis()}")

        val prefs = context.getSharedPreferences(
            BackupPrefsKeys.PREFS_FILE_NAME, Context.MODE_PRIVATE
        )

        val backupEnabled = BackupPrefsReader.readBool(
            prefs, BackupPrefsKeys.ENABLED, default = false
        )

        // Each exact alarm fires only once, so this receiver is what keeps the daily chain going.
        // Returning here leaves no alarm set until scheduleBackupAlarm is called again.
        if (!backupEnabled) {
            BackupLog.w("onReceive: backup_enabled=false -> worker NOT enqueued, alarm NOT rescheduled")
            return
        }

        enqueueBackupWorker(context, reason = "alarm")

        // Bir sonraki günlük alarmı çek
        val hour = readScheduleHour(prefs)
        val minute = readScheduleMinute(prefs)
        // forceTomorrow moves the next alarm one day after today's slot, whenever this broadcast
        // arrives. With hour=3 and minute=0, delivery at 02:59:58 or at 09:10 after a Doze delay
        // both give tomorrow 03:00. The plain past-time check alone would set the 02:59:58 case
        // for today's 03:00.
        scheduleBackupAlarm(context, hour, minute, forceTomorrow = true)
    }

    companion object {

        /**
         * BackupWorker'ı WorkManager ile enqueue eder.
         * Kısıt: şarj olurken (flag'e göre).
         */
        fun enqueueBackupWorker(context: Context, reason: String) {
            val prefs = context.getSharedPreferences(
                BackupPrefsKeys.PREFS_FILE_NAME, Context.MODE_PRIVATE
            )

            // A missing key means charging is required, because the default is true.
            val chargingOnly = BackupPrefsReader.readBool(
                prefs, BackupPrefsKeys.CHARGING_ONLY, default = true
            )

            val constraints = Constraints.Builder()
                .apply {
                    if (chargingOnly) setRequiresCharging(true)
                }
                .build()

            // When the worker asks for a retry, LINEAR backoff waits 15 minutes times the attempt
            // count: 15, then 30, then 45 minutes.
            val request = OneTimeWorkRequest.Builder(BackupWorker::class.java)
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    15, TimeUnit.MINUTES
                )
                .addTag(BackupWorker.WORK_NAME)
                .build()

            // REPLACE cancels any unfinished work with the same name, including a run in progress,
            // and puts this request in its place.
            WorkManager.getInstance(context).enqueueUniqueWork(
                BackupWorker.WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request
            )

            BackupLog.d("BackupWorker enqueued (reason=$reason, chargingOnly=$chargingOnly, uniqueWorkName=backup_worker)")
        }

        /**
         * Günlük alarmı kurar veya günceller.
         * @param hour         Planlanan saat (0-23)
         * @param minute       Planlanan dakika (0-59)
         * @param forceTomorrow  true ise alarmı yarının aynı saatine kurar.
         *                       false ise alarmın bugün mü yarın mı olacağına şu anki saate göre karar verir.
         */
        fun scheduleBackupAlarm(
            context: Context,
            hour: Int,
            minute: Int,
            forceTomorrow: Boolean = false
        ): Boolean {
            val alarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // Android 12+ uygulamaları için izin kontrolü
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Without the grant, the method returns false before building the intent, so an
                // alarm set earlier is left as it was.
                if (!alarmManager.canScheduleExactAlarms()) {
                    BackupLog.w("scheduleBackupAlarm ABORTED: SCHEDULE_EXACT_ALARM permission not granted (API=${Build.VERSION.SDK_INT}). Alarm was NOT set — automatic backup will never fire until the user grants this in system settings. Call openExactAlarmSettings() to guide them there.")
                    return false
                }
            }

            // This is the same PendingIntent that cancelBackupAlarm uses, so setting an alarm with
            // it replaces the one already set instead of adding a second.
            val pendingIntent = buildPendingIntent(context)

            val calendar = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)

                // Eğer saat geçmişse veya forceTomorrow=true ise bir sonraki güne kur
                if (forceTomorrow || timeInMillis <= System.currentTimeMillis()) {
                    // Without force, at 14:00 with hour=3, today's 03:00 has passed, so the alarm
                    // goes to tomorrow 03:00. At 01:00 it stays on today's 03:00, and a slot equal
                    // to now also moves to tomorrow.
                    add(Calendar.DAY_OF_YEAR, 1)
                }
            }

            return try {
                // Any exception from AlarmManager is logged and turned into false, so the Boolean
                // tells whether the alarm was accepted.
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    calendar.timeInMillis,
                    pendingIntent
                )
                BackupLog.d("scheduleBackupAlarm OK -> hour=$hour minute=$minute triggerAtMillis=${calendar.timeInMillis} (${calendar.time}) forceTomorrow=$forceTomorrow")
                true
            } catch (e: Exception) {
                BackupLog.e("scheduleBackupAlarm FAILED (hour=$hour minute=$minute)", e)
                false
            }
        }

        fun cancelBackupAlarm(context: Context) {
            val alarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Cancels only the alarm that matches buildPendingIntent; work already enqueued is not
            // touched.
            alarmManager.cancel(buildPendingIntent(context))
            BackupLog.d("cancelBackupAlarm called")
        }

        /**
         * Android 12+ uygulamaları için exact alarm iznini kontrol eder.
         */
        fun canScheduleExactAlarms(context: Context): Boolean {
            // Below API 31 exact alarms need no runtime grant, so the answer is always true.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
            val alarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            return alarmManager.canScheduleExactAlarms()
        }

        fun openExactAlarmSettings(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
            try {
                val intent = Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                    data = Uri.parse("package:${context.packageName}")
                    // NEW_TASK is needed because the context may be an application context rather
                    // than an activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                BackupLog.d("openExactAlarmSettings: launched system settings")
            } catch (e: Exception) {
                BackupLog.e("openExactAlarmSettings failed", e)
            }
        }

        /**
         * A fixed request code of 0 and the same explicit intent give an equal PendingIntent on
         * every call, and that equality lets set and cancel find the same alarm.
         */
        private fun buildPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, BackupAlarmReceiver::class.java)
            return PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        // Yardımcı okuma fonksiyonları
        fun readScheduleHour(prefs: SharedPreferences): Int =
            BackupPrefsReader.readLong(prefs, BackupPrefsKeys.SCHEDULE_HOUR, default = 3).toInt()

        /**
         * Hour and minute are stored as Long and narrowed with toInt(); missing keys give 03:00.
         */
        fun readScheduleMinute(prefs: SharedPreferences): Int =
            BackupPrefsReader.readLong(prefs, BackupPrefsKeys.SCHEDULE_MINUTE, default = 0).toInt()
    }
}
