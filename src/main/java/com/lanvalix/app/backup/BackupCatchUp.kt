package com.lanvalix.app.backup

import android.content.Context
import java.util.Calendar

/**
 * RESTART / MISSED-RUN CATCH-UP
 *
 * setExactAndAllowWhileIdle alarmı bir Doze penceresi veya Force Stop'a denk gelirse
 * sessizce kaçırılabilir.
 *
 * Bu yardımcı metot plugin kanalındaki şu çağrılardan tetiklenir:
 *   - "checkMissedBackupOnAppOpen"       (uygulama açılışında)
 *   - "checkMissedBackupOnAppBackground" (arka plana geçişte)
 *
 * Fikir: backup_last_checked_at "şimdiye kadar her şey kontrol edildi" mührünü taşır.
 * Son planlanan zaman dilimi (bugünkü henüz gelmediyse dünkü) bu mühürden sonraysa,
 * o run kaçırılmıştır: worker hemen yeniden enqueue edilir. ExistingWorkPolicy.REPLACE
 * kullanıldığı için catch-up tetiklendiğinde bekleyen aynı isimli iş yenisiyle değiştirilir.
 */
object BackupCatchUp {

    fun checkAndEnqueueIfMissed(context: Context, trigger: String) {
        val prefs = context.getSharedPreferences(BackupPrefsKeys.PREFS_FILE_NAME, Context.MODE_PRIVATE)
        val backupEnabled = BackupPrefsReader.readBool(prefs, BackupPrefsKeys.ENABLED, default = false)
        if (!backupEnabled) {
            BackupLog.d("catchUp(trigger=$trigger): backup_enabled=false -> skip")
            return
        }

        // An empty destination string counts as unset, because readStringOrNull maps it to null.
        val destUri = BackupPrefsReader.readStringOrNull(prefs, BackupPrefsKeys.DESTINATION_URI)
        if (destUri == null) {
            BackupLog.d("catchUp(trigger=$trigger): destination not set -> skip")
            return
        }

        val hour = BackupAlarmReceiver.readScheduleHour(prefs)
        val minute = BackupAlarmReceiver.readScheduleMinute(prefs)
        val lastCheckedAt = BackupPrefsReader.readLong(prefs, BackupPrefsKeys.LAST_CHECKED_AT, default = 0L)

        // "En son gerçekleşmesi gereken" zaman dilimi — bugünkü hour:minute henüz
        // gelecekteyse dünkü hour:minute'a denk gelir.
        val todaySlot = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Example: hour=3, it is now 01:00, so today's 03:00 is still ahead and yesterday's 03:00
        // is the slot to check.
        val mostRecentScheduledSlot = if (todaySlot.timeInMillis <= System.currentTimeMillis()) {
            todaySlot.timeInMillis
        } else {
            Calendar.getInstance().apply {
                timeInMillis = todaySlot.timeInMillis
                add(Calendar.DAY_OF_YEAR, -1)
            }.timeInMillis
        }

        // With lastCheckedAt unset (0), any enabled setup counts as missed and enqueues at once.
        // Nothing here writes lastCheckedAt, so the stamp must move forward elsewhere, or each app
        // open re-enqueues.
        if (lastCheckedAt < mostRecentScheduledSlot) {
            BackupLog.w("catchUp(trigger=$trigger): MISSED RUN detected -> lastCheckedAt=$lastCheckedAt < mostRecentScheduledSlot=$mostRecentScheduledSlot (hour=$hour minute=$minute). Enqueuing BackupWorker now.")
            BackupAlarmReceiver.enqueueBackupWorker(context, reason = "catch_up_$trigger")
        } else {
            BackupLog.d("catchUp(trigger=$trigger): no missed run (lastCheckedAt=$lastCheckedAt covers mostRecentScheduledSlot=$mostRecentScheduledSlot)")
        }
    }
}
