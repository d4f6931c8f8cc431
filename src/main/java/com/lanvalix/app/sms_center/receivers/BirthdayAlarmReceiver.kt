package com.lanvalix.app.sms_center.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanvalix.app.sms_center.workers.BirthdayCampaignWorker

/**
 * Fires daily at 9:00, birthday greetings in the morning. It enqueues its worker and books the
 * next day itself, since the alarm fires once.
 */
class BirthdayAlarmReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Hour of day in device local time; 9 books 9:00:00.000.
         */
        private const val HOUR = 9

        fun scheduleBirthdayAlarm(context: Context) =
            CampaignAlarms.schedule(context, BirthdayAlarmReceiver::class.java, HOUR)

        fun cancelBirthdayAlarm(context: Context) =
            CampaignAlarms.cancel(context, BirthdayAlarmReceiver::class.java)
    }

    /**
     * Enqueues first, then books tomorrow. KEEP drops this run while one under the same name still
     * waits or runs.
     */
    override fun onReceive(context: Context, intent: Intent) {
        CampaignAlarms.enqueue<BirthdayCampaignWorker>(context, BirthdayCampaignWorker.WORK_NAME)
        scheduleBirthdayAlarm(context)
    }
}
