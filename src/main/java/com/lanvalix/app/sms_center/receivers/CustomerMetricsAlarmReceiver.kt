package com.lanvalix.app.sms_center.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanvalix.app.sms_center.workers.CustomerMetricsRefreshWorker

/**
 * Fires daily at 4:00, before the inactive and loyal campaigns, which read customer_metrics_table.
 * It enqueues its worker and books the next day itself, since the alarm fires once.
 */
class CustomerMetricsAlarmReceiver : BroadcastReceiver() {

    companion object {
        /**
         * 4:00, hours before the 10:00 and 11:00 campaigns that read the refreshed table.
         */
        private const val HOUR = 4

        /**
         * Unlike the campaign receivers, there is no cancel. Once booked, the refresh books itself
         * again every day.
         */
        fun scheduleCustomerMetricsAlarm(context: Context) =
            CampaignAlarms.schedule(context, CustomerMetricsAlarmReceiver::class.java, HOUR)
    }

    override fun onReceive(context: Context, intent: Intent) {
        CampaignAlarms.enqueue<CustomerMetricsRefreshWorker>(
            context, CustomerMetricsRefreshWorker.WORK_NAME
        )
        scheduleCustomerMetricsAlarm(context)
    }
}
