/*
 * Drives the backup scheduler the way the app does: channel calls through a launched MainActivity,
 * firing the shadowed alarm's PendingIntent, and BootCompletedReceiver called with a broadcast
 * intent. Each test first seeds the state the code reads: database rows, the picked folder, the
 * Flutter-side prefs and the exact-alarm grant. Work is then counted by WorkManager tag, and
 * alarms are read from Robolectric's shadow AlarmManager.
 */
package com.lanvalix.app.backup

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.provider.Settings
import androidx.work.WorkInfo
import com.lanvalix.app.Host
import com.lanvalix.app.sms_center.receivers.BootCompletedReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.Calendar

/** The backup jobs through MainActivity's backup_scheduler_channel, the alarm and the boot broadcast. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDocumentsProvider::class])
class BackupJobsTest {
    private val channel = "backup_scheduler_channel"
    private val alarmManager get() = Host.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    /**
     * This is read anew on each access, so each assertion sees the alarms booked at that moment
     * rather than an earlier snapshot.
     */
    private val alarms get() = shadowOf(alarmManager).scheduledAlarms

    @Before fun setUp() {
        Host.startWorkManager()
        // This runs before any alarm is booked, so the trigger times the scheduler computes and
        // the Calendar checks below fall on the same real day.
        Host.alignClock()
    }

    @Test fun `the exact-alarm grant, scheduling, the alarm's run and cancelling`() {
        val activity = Host.launch().get()
        // Without the grant, both calls answer false and no alarm of any kind is left booked.
        assertEquals(false, Host.call(activity, channel, "canScheduleExactAlarms").value)
        assertEquals(false, Host.call(activity, channel, "scheduleBackupAlarm", mapOf("hour" to 2, "minute" to 30)).value)
        assertTrue(alarms.isEmpty())
        Host.call(activity, channel, "openExactAlarmSettings")
        // openExactAlarmSettings is checked only by the activity it starts, the system screen for
        // granting exact alarms.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(Host.context).nextStartedActivity.action)

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertEquals(true, Host.call(activity, channel, "canScheduleExactAlarms").value)
        // Once the grant is set, the booked trigger is at 2:30 local time; its date is not
        // checked, since it is today or tomorrow depending on when the test runs.
        assertEquals(true, Host.call(activity, channel, "scheduleBackupAlarm", mapOf("hour" to 2, "minute" to 30)).value)
        val at = Calendar.getInstance().apply { timeInMillis = alarms.single().triggerAtMs }
        assertEquals(listOf(2, 30), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))

        // Disabled: the alarm does nothing and books nothing.
        alarms.single().operation!!.send()
        // Sending the PendingIntent only posts the broadcast, and idling the main looper delivers
        // it before the work is counted.
        ShadowLooper.idleMainLooper()
        assertTrue(Host.workInfos("backup_worker").isEmpty())

        // With a folder picked and backups enabled for the same 2:30 slot, the same alarm now
        // enqueues one backup_worker and rebooks itself for the next day, whatever the current
        // time.
        BackupFixtures.pickFolder()
        BackupFixtures.enable(hour = 2, minute = 30)
        alarms.single().operation!!.send()
        ShadowLooper.idleMainLooper()
        assertEquals(1, Host.workInfos("backup_worker").size)
        // Only the day is compared here; the hour and minute were checked above.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }.get(Calendar.DAY_OF_YEAR)
        assertEquals(tomorrow, Calendar.getInstance().apply { timeInMillis = alarms.single().triggerAtMs }.get(Calendar.DAY_OF_YEAR))

        // Cancelling removes the one booked alarm.
        Host.call(activity, channel, "cancelBackupAlarm")
        assertTrue(alarms.isEmpty())
        // answers counts the replies, so a plugin that answered twice or never would fail this
        // check.
        assertTrue(Host.call(activity, channel, "logNative", mapOf("message" to "hello")).answers == 1)
    }

    /**
     * One customer row is seeded so that the copy can be checked for its content, not just for
     * being there.
     */
    @Test fun `triggerBackupNow writes a checked copy with its metadata, then records an unchanged database`() {
        val db = Host.createDatabase()
        db.execSQL("INSERT INTO customer_table (first_name) VALUES ('Sara')")
        db.close()
        val root = BackupFixtures.pickFolder()
        BackupFixtures.enable()
        val activity = Host.launch().get()
        Host.call(activity, channel, "triggerBackupNow")
        // awaitAll waits on every backup_worker run, and single() also checks that one trigger
        // gives exactly one run.
        assertEquals(WorkInfo.State.SUCCEEDED, Host.awaitAll("backup_worker").single()!!.state)

        val (folder, files) = BackupFixtures.backups(root).entries.single()
        // The folder name is a stamp of eight digits, an underscore and six digits, and both files
        // inside share that name with .meta.json and .sqlite suffixes.
        assertTrue(folder.matches(Regex("baran_backup_\\d{8}_\\d{6}")))
        assertEquals(listOf("$folder.meta.json", "$folder.sqlite"), files)
        // quick_check answering ok shows the copy is a readable SQLite file, and the Sara row
        // shows it holds the live data.
        SQLiteDatabase.openDatabase(File(root, "$folder/$folder.sqlite").path, null, SQLiteDatabase.OPEN_READONLY).use { copy ->
            assertEquals(listOf(listOf("ok")), Host.rows(copy, "PRAGMA quick_check"))
            assertEquals(listOf(listOf("Sara")), Host.rows(copy, "SELECT first_name FROM customer_table"))
        }
        val prefs = BackupFixtures.prefs
        assertEquals("success", prefs.getString("flutter.backup_last_status", null))
        // 64 characters is the length of a hex-encoded SHA-256 digest, which the second run below
        // relies on to spot an unchanged database.
        assertEquals(64, prefs.getString("flutter.backup_last_db_sha256", null)!!.length)
        assertTrue(prefs.getLong("flutter.backup_last_success_at", 0) > 0)

        // A second run over the same database records unchanged and adds no second folder.
        Host.call(activity, channel, "triggerBackupNow")
        Host.awaitAll("backup_worker")
        assertEquals("unchanged", prefs.getString("flutter.backup_last_status", null))
        assertEquals(1, BackupFixtures.backups(root).size)
    }

    @Test fun `the catch-up on app open and background enqueues a missed slot only`() {
        BackupFixtures.pickFolder()
        BackupFixtures.enable()
        val activity = Host.launch().get()
        // A last check made right now leaves no slot missed since it, so neither hook enqueues
        // anything.
        BackupFixtures.prefs.edit().putLong("flutter.backup_last_checked_at", System.currentTimeMillis()).apply()
        Host.call(activity, channel, "checkMissedBackupOnAppOpen")
        Host.call(activity, channel, "checkMissedBackupOnAppBackground")
        assertTrue(Host.workInfos("backup_worker").isEmpty())

        // Resetting the last check to 0 makes the latest slot count as missed, and the background
        // hook alone then enqueues one run.
        BackupFixtures.prefs.edit().putLong("flutter.backup_last_checked_at", 0).apply()
        Host.call(activity, channel, "checkMissedBackupOnAppBackground")
        assertEquals(1, Host.workInfos("backup_worker").size)
    }

    @Test fun `cancelAllWorkForRestore cancels the tagged work and answers true once none runs`() {
        val activity = Host.launch().get()
        // triggerSmsWorker leaves one sms_send_worker waiting, which gives the restore something
        // tagged to cancel.
        Host.call(activity, "sms_scheduler_channel", "triggerSmsWorker")
        assertEquals(WorkInfo.State.ENQUEUED, Host.workInfos("sms_send_worker").single().state)
        // The true answer comes back only after that waiting work has reached CANCELLED.
        assertEquals(true, Host.call(activity, "sms_scheduler_channel", "cancelAllWorkForRestore").value)
        assertEquals(WorkInfo.State.CANCELLED, Host.workInfos("sms_send_worker").single().state)
    }

    /**
     * Seeds something for each boot step: queue rows, the daily sales SMS enabled at 21:15, a
     * recipient tied to queue job 2, a picked folder and backups at 1:45.
     */
    @Test fun `after boot the queue, the daily report, the status sync, the campaign alarms and the backup come back`() {
        val db = Host.createDatabase()
        db.execSQL("INSERT INTO sms_send_queue_table (mobile, message, status, scheduled_at) VALUES ('09121234567', 'Hi', 8, 0), ('09121234568', 'Hi', 5, 0)")
        db.execSQL("INSERT INTO sms_config_table (id, daily_sales_sms_enabled, daily_sales_sms_time) VALUES (1, 1, '21:15')")
        // Its delivered job ends the recipient in the first sync, which then books no next run.
        db.execSQL("INSERT INTO campaign_recipient_table (campaign_id, customer_id, run_key, status, queue_job_id) VALUES (1, 1, 'k', 0, 2)")
        db.close()
        BackupFixtures.pickFolder()
        BackupFixtures.enable(hour = 1, minute = 45)
        // The grant is set before boot because the backup alarm is booked only with it, as the
        // first test shows.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        Host.launch()

        // The receiver is called directly with BOOT_COMPLETED, so no manifest filter is involved.
        BootCompletedReceiver().onReceive(Host.context, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Each of the queue, the status sync and the backup comes back as exactly one request.
        for (tag in listOf("sms_send_worker", "campaign_status_sync", "backup_worker")) {
            assertEquals(tag, 1, Host.workInfos(tag).size)
        }
        // Each alarm is reduced to its receiver's simple class name and its trigger time in
        // minutes after midnight, so 21:15 becomes 1275 and dates drop out of the comparison.
        val booked = alarms.map { shadowOf(it.operation).savedIntent.component!!.shortClassName.substringAfterLast('.') to
            Calendar.getInstance().apply { timeInMillis = it.triggerAtMs }.let { c -> c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) } }
        // Seven alarms in all: the two that depend on settings (daily report at 21:15, backup at
        // 1:45) plus the five campaign alarms at their fixed hours.
        assertEquals(setOf("DailySmsAlarmReceiver" to 21 * 60 + 15, "BackupAlarmReceiver" to 60 + 45,
            "BirthdayAlarmReceiver" to 9 * 60, "CustomerMetricsAlarmReceiver" to 4 * 60, "InactiveCampaignAlarmReceiver" to 10 * 60,
            "LoyalCampaignAlarmReceiver" to 11 * 60, "CashbackNotificationAlarmReceiver" to 12 * 60), booked.toSet())
    }

    /**
     * Every condition is flipped here: the daily SMS is disabled, the backup is never picked or
     * enabled, and the queue and recipient rows are in states that lead to no restore.
     */
    @Test fun `the boot receiver skips each step whose condition is false and ignores other actions`() {
        val db = Host.createDatabase()
        db.execSQL("INSERT INTO sms_send_queue_table (mobile, message, status, scheduled_at) VALUES ('09121234567', 'Hi', 3, 0)")
        db.execSQL("INSERT INTO sms_config_table (id, daily_sales_sms_enabled, daily_sales_sms_time) VALUES (1, 0, '21:15')")
        db.execSQL("INSERT INTO campaign_recipient_table (campaign_id, customer_id, run_key, status, queue_job_id) VALUES (1, 1, 'k', 2, 1)")
        db.close()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        Host.launch()

        // MY_PACKAGE_REPLACED books no alarm at all.
        BootCompletedReceiver().onReceive(Host.context, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertTrue(alarms.isEmpty())
        // LOCKED_BOOT_COMPLETED is handled like a full boot, yet every conditional work step stays
        // off.
        BootCompletedReceiver().onReceive(Host.context, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        for (tag in listOf("sms_send_worker", "campaign_status_sync", "backup_worker")) {
            assertTrue(tag, Host.workInfos(tag).isEmpty())
        }
        val receivers = alarms.map { shadowOf(it.operation).savedIntent.component!!.className }
        // The five are the campaign alarms, which come back whatever the settings say.
        assertEquals(5, receivers.size)
        assertFalse(receivers.any { it.endsWith("DailySmsAlarmReceiver") || it.endsWith("BackupAlarmReceiver") })
        assertNotNull(receivers)
    }
}
