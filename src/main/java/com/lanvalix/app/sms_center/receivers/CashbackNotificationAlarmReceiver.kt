package com.lanvalix.app.sms_center.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanvalix.app.sms_center.workers.enqueueCashbackNotificationWorker

/**
 * Fires daily at 12:00, cashback notices at noon. It enqueues its worker and books the next day
 * itself, since the alarm fires once.
 */
class CashbackNotificationAlarmReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Noon local time, after the 4:00 refresh and the 9, 10 and 11 o'clock campaigns.
         */
        private const val HOUR = 12

        fun scheduleCashbackNotificationAlarm(context: Context) =
            CampaignAlarms.schedule(context, CashbackNotificationAlarmReceiver::class.java, HOUR)

        fun cancelCashbackNotificationAlarm(context: Context) =
            CampaignAlarms.cancel(context, CashbackNotificationAlarmReceiver::class.java)
    }

    /**
     * The next day is booked only after the enqueue, so an exception from the enqueue leaves no
     * next alarm booked.
     */
    override fun onReceive(context: Context, intent: Intent) {
        enqueueCashbackNotificationWorker(context)
        scheduleCashbackNotificationAlarm(context)
    }
}
