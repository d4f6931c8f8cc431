/*
 * Tests the rules beneath the backup jobs by calling each piece directly: BackupWorker.doWork
 * through a test builder, the missed-slot check in BackupCatchUp, the booking in
 * BackupAlarmReceiver and the typed reads in BackupPrefsReader. Each test sets its own prefs and
 * picked folder. The database is created before each test, so the worker always has a file to
 * copy.
 */
package com.lanvalix.app.backup

import android.app.AlarmManager
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.lanvalix.app.Host
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import java.io.File
import java.util.Calendar

/** The rules the backup jobs rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDocumentsProvider::class])
class BackupRulesTest {
    private val prefs get() = BackupFixtures.prefs

    @Before fun setUp() {
        Host.startWorkManager()
        Host.createDatabase().close()
    }

    /**
     * Calls doWork on the test thread instead of through WorkManager, so the returned Result is
     * compared as it is, with no constraint or retry applied.
     */
    private fun runWorker() = runBlocking {
        (TestListenableWorkerBuilder.from(Host.context, BackupWorker::class.java).build() as CoroutineWorker).doWork()
    }

    @Test fun `the worker's gates - destination, grant, enabled, foreground`() {
        // With no destination saved the worker fails, and a folder saved without its persisted
        // grant fails too.
        assertEquals(ListenableWorker.Result.failure(), runWorker())
        val root = BackupFixtures.pickFolder(grant = false)
        BackupFixtures.enable()
        assertEquals(ListenableWorker.Result.failure(), runWorker())

        // Picking again takes the grant, and a disabled backup then succeeds without writing
        // anything.
        BackupFixtures.pickFolder()
        prefs.edit().putBoolean("flutter.backup_enabled", false).apply()
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertTrue(root.list()!!.isEmpty())

        // The flag says the app is in front and the process is (importance 100 here).
        prefs.edit().putBoolean("flutter.backup_enabled", true).putBoolean("flutter.is_app_in_foreground", true).apply()
        // In front, the worker asks for a retry and leaves the folder empty.
        assertEquals(ListenableWorker.Result.retry(), runWorker())
        assertTrue(root.list()!!.isEmpty())
    }

    /**
     * Retention 2 keeps the new backup and the newest old one. Six entries before the run become
     * four: the 2024 folder and the loose 2023 pair are pruned, while notes.txt and
     * baran_backup_mine, which carry no stamp, stay.
     */
    @Test fun `retention keeps the newest versions by timestamp, prunes sidecars with their backup, never other names`() {
        val root = BackupFixtures.pickFolder()
        BackupFixtures.enable(retention = 2)
        for (stamp in listOf("20240101_000000", "20250101_000000")) {
            File(root, "baran_backup_$stamp").mkdir()
            File(root, "baran_backup_$stamp/baran_backup_$stamp.sqlite").writeText("old")
        }
        File(root, "baran_backup_20230101_000000.sqlite").writeText("old")
        File(root, "baran_backup_20230101_000000.meta.json").writeText("{}")
        File(root, "notes.txt").writeText("mine")
        File(root, "baran_backup_mine").mkdir()

        assertEquals(ListenableWorker.Result.success(), runWorker())
        val names = root.list()!!.sorted()
        assertEquals(4, names.size)
        assertTrue(names.containsAll(listOf("baran_backup_20250101_000000", "baran_backup_mine", "notes.txt")))
        // The one name not listed must be this run's own folder, stamped with the current year.
        assertTrue(names.single { it !in listOf("baran_backup_20250101_000000", "baran_backup_mine", "notes.txt") }.startsWith("baran_backup_${Calendar.getInstance().get(Calendar.YEAR)}"))
    }

    @Test fun `the catch-up checks the last slot, today's when passed and else yesterday's, against the last check`() {
        BackupFixtures.pickFolder()
        val now = System.currentTimeMillis()
        for (offsetMinutes in listOf(-2, 2)) {
            val at = Calendar.getInstance().apply { timeInMillis = now + offsetMinutes * 60_000L }
            BackupFixtures.enable(hour = at.get(Calendar.HOUR_OF_DAY).toLong(), minute = at.get(Calendar.MINUTE).toLong())
            // Waiting for a charger, the enqueued backup doesn't run and move the last check.
            prefs.edit().putBoolean("flutter.backup_charging_only", true).apply()
            // The slot is today's configured minute if it has passed, else yesterday's; at 10:00,
            // offset -2 gives 9:58 today and offset +2 gives 10:02 yesterday.
            val slot = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, at.get(Calendar.HOUR_OF_DAY)); set(Calendar.MINUTE, at.get(Calendar.MINUTE))
                set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                if (timeInMillis > now) add(Calendar.DAY_OF_YEAR, -1)
            }.timeInMillis
            // A last check 1 ms after the slot means the slot was covered, and 1 ms before means
            // it was missed and a run is enqueued.
            for ((lastChecked, enqueued) in listOf(slot + 1 to false, slot - 1 to true)) {
                prefs.edit().putLong("flutter.backup_last_checked_at", lastChecked).apply()
                // WorkManager starts fresh for each case, so the previous case's work does not
                // count.
                Host.startWorkManager()
                BackupCatchUp.checkAndEnqueueIfMissed(Host.context, "test")
                assertEquals("offset $offsetMinutes, checked ${lastChecked - slot}", enqueued, Host.workInfos("backup_worker").isNotEmpty())
            }
        }
    }

    /**
     * ahead is two minutes from now, so a plain booking usually lands today; the expectation also
     * allows tomorrow in case that minute passes before scheduling runs.
     */
    @Test fun `forceTomorrow books the next day even when today's time is still ahead`() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val alarms = shadowOf(Host.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val ahead = Calendar.getInstance().apply { add(Calendar.MINUTE, 2); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        val today = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, ahead.get(Calendar.HOUR_OF_DAY)); set(Calendar.MINUTE, ahead.get(Calendar.MINUTE))
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        val hour = ahead.get(Calendar.HOUR_OF_DAY)
        val minute = ahead.get(Calendar.MINUTE)
        BackupAlarmReceiver.scheduleBackupAlarm(Host.context, hour, minute)
        val plain = alarms.scheduledAlarms.single().triggerAtMs
        assertEquals(if (today > System.currentTimeMillis()) today else today + 86_400_000, plain)
        // forceTomorrow replaces the same alarm, hence single(), and moves it to that time on the
        // next calendar day.
        BackupAlarmReceiver.scheduleBackupAlarm(Host.context, hour, minute, forceTomorrow = true)
        val forced = Calendar.getInstance().apply { timeInMillis = today; add(Calendar.DAY_OF_YEAR, 1) }.timeInMillis
        assertEquals(forced, alarms.scheduledAlarms.single().triggerAtMs)
    }

    /**
     * A missing key, an int read as a Long and a string read as a Boolean all give the default,
     * and an empty string reads as null, like a missing key.
     */
    @Test fun `the prefs reader falls back on missing and wrongly typed values`() {
        prefs.edit().putInt("int", 7).putString("text", "yes").putString("empty", "").putLong("long", 9).apply()
        assertEquals(3L, BackupPrefsReader.readLong(prefs, "missing", 3))
        assertEquals(3L, BackupPrefsReader.readLong(prefs, "int", 3))
        assertEquals(9L, BackupPrefsReader.readLong(prefs, "long", 3))
        assertEquals(true, BackupPrefsReader.readBool(prefs, "text", true))
        assertEquals(false, BackupPrefsReader.readBool(prefs, "missing", false))
        assertNull(BackupPrefsReader.readStringOrNull(prefs, "missing"))
        assertNull(BackupPrefsReader.readStringOrNull(prefs, "empty"))
        assertEquals("yes", BackupPrefsReader.readStringOrNull(prefs, "text"))
    }
}
