package com.lanvalix.app.sms_center.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanvalix.app.sms_center.workers.LoyalCampaignWorker

/**
 * Fires daily at 11:00, after the metrics refresh. It enqueues its worker and books the next day
 * itself, since the alarm fires once.
 */
class LoyalCampaignAlarmReceiver : BroadcastReceiver() {

    companion object {
        /**
         * 11:00, an hour after the inactive campaign and well after the 4:00 refresh.
         */
        private const val HOUR = 11

        fun scheduleLoyalCampaignAlarm(context: Context) =
            CampaignAlarms.schedule(context, LoyalCampaignAlarmReceiver::class.java, HOUR)

        fun cancelLoyalCampaignAlarm(context: Context) =
            CampaignAlarms.cancel(context, LoyalCampaignAlarmReceiver::class.java)
    }

    /**
     * A firing already delivered books tomorrow through this call, even if the alarm was cancelled
     * meanwhile.
     */
    override fun onReceive(context: Context, intent: Intent) {
        CampaignAlarms.enqueue<LoyalCampaignWorker>(context, LoyalCampaignWorker.WORK_NAME)
        scheduleLoyalCampaignAlarm(context)
    }
}
