package com.lanvalix.app.sms_center.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanvalix.app.sms_center.workers.InactiveCampaignWorker

/**
 * Fires daily at 10:00, after the metrics refresh. It enqueues its worker and books the next day
 * itself, since the alarm fires once.
 */
class InactiveCampaignAlarmReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Must stay after the 4:00 metrics refresh, since this campaign reads its results.
         */
        private const val HOUR = 10

        fun scheduleInactiveCampaignAlarm(context: Context) =
            CampaignAlarms.schedule(context, InactiveCampaignAlarmReceiver::class.java, HOUR)

        fun cancelInactiveCampaignAlarm(context: Context) =
            CampaignAlarms.cancel(context, InactiveCampaignAlarmReceiver::class.java)
    }

    /**
     * The next time comes from the clock, not from this delivery: delivered late at 10:03, it
     * still books tomorrow at 10:00.
     */
    override fun onReceive(context: Context, intent: Intent) {
        CampaignAlarms.enqueue<InactiveCampaignWorker>(context, InactiveCampaignWorker.WORK_NAME)
        scheduleInactiveCampaignAlarm(context)
    }
}
