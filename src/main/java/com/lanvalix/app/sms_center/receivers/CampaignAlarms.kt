package com.lanvalix.app.sms_center.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.Calendar

/**
 * The daily alarm shared by the customer-club receivers, booked as
 * [BootCompletedReceiver.scheduleDailyAlarm] books the daily report: one exact alarm per receiver,
 * fired once, and booked again by the receiver for the next day.
 */
internal object CampaignAlarms {

    /** The same PendingIntent for schedule and cancel, so a new schedule replaces the old alarm. */
    private fun pendingIntent(
        context: Context,
        receiver: Class<out BroadcastReceiver>,
    ): PendingIntent =
        PendingIntent.getBroadcast(
            context, 0,
            Intent(context, receiver),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    /** Books [receiver] at [hour]:00 today, or tomorrow when that time has passed. */
    fun schedule(context: Context, receiver: Class<out BroadcastReceiver>, hour: Int) {
        // Calendar.getInstance uses the default time zone, so the hour is local wall-clock time.
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // A time already reached books tomorrow, even one equal to now. Called at 9:00:00.4 from
        // the 9:00 alarm, today's 9:00:00.000 has passed, so the next fires tomorrow at 9:00.
        if (cal.timeInMillis <= System.currentTimeMillis()) {
            // add on DAY_OF_YEAR carries over month and year, so December 31 becomes January 1.
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }
        // Exact and allowed while idle, so the alarm is not deferred to a later batch.
        am.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP, cal.timeInMillis, pendingIntent(context, receiver)
        )
    }

    fun cancel(context: Context, receiver: Class<out BroadcastReceiver>) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Matched through the same PendingIntent; with no alarm booked for that receiver this does
        // nothing.
        am.cancel(pendingIntent(context, receiver))
    }

    /**
     * Enqueues [W] as unique work tagged [workName], so cancelAllWorkForRestore reaches it and a
     * repeated alarm does not stack a second run on one still waiting or running.
     */
    inline fun <reified W : ListenableWorker> enqueue(context: Context, workName: String) {
        // The tag equals the unique name, so lookups and cancels by tag reach this request.
        val request = OneTimeWorkRequestBuilder<W>().addTag(workName).build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork(workName, ExistingWorkPolicy.KEEP, request)
    }
}
