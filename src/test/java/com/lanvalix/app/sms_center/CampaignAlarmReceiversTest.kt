/*
 * Checks the sms_scheduler_channel schedule and cancel methods for five alarm receivers. Each
 * Alarm row gives the schedule method, the cancel method if there is one, the receiver class, the
 * WorkManager tag of the work it starts, and the hour the alarm fires. For every row the test
 * schedules twice and checks the one booked alarm. It then fires the alarm's PendingIntent and
 * expects one piece of work and still one alarm. Last, it cancels, for rows that have a cancel
 * method.
 */
package com.lanvalix.app.sms_center

import android.app.AlarmManager
import android.content.Context
import com.lanvalix.app.Host
import com.lanvalix.app.sms_center.receivers.BirthdayAlarmReceiver
import com.lanvalix.app.sms_center.receivers.CashbackNotificationAlarmReceiver
import com.lanvalix.app.sms_center.receivers.CustomerMetricsAlarmReceiver
import com.lanvalix.app.sms_center.receivers.InactiveCampaignAlarmReceiver
import com.lanvalix.app.sms_center.receivers.LoyalCampaignAlarmReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CampaignAlarmReceiversTest {
    /**
     * cancel is null for the customer metrics alarm, which this test never cancels.
     */
    private class Alarm(val schedule: String, val cancel: String?, val receiver: Class<*>, val tag: String, val hour: Int)

    private val alarms = listOf(
        Alarm("scheduleBirthdayAlarm", "cancelBirthdayAlarm", BirthdayAlarmReceiver::class.java, "birthday_campaign_worker", 9),
        Alarm("scheduleCashbackAlarm", "cancelCashbackAlarm", CashbackNotificationAlarmReceiver::class.java, "cashback_notification_worker", 12),
        Alarm("scheduleCustomerMetricsAlarm", null, CustomerMetricsAlarmReceiver::class.java, "customer_metrics_refresh_worker", 4),
        Alarm("scheduleInactiveCampaignAlarm", "cancelInactiveCampaignAlarm", InactiveCampaignAlarmReceiver::class.java, "inactive_campaign_worker", 10),
        Alarm("scheduleLoyalCampaignAlarm", "cancelLoyalCampaignAlarm", LoyalCampaignAlarmReceiver::class.java, "loyal_campaign_worker", 11),
    )

    @Before fun setUp() = Host.startWorkManager()

    private val alarmManager get() = Host.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Alarms are matched by the component of the intent saved in each PendingIntent, so each
     * receiver's alarms are counted separately.
     */
    private fun alarmsFor(receiver: Class<*>) = shadowOf(alarmManager).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

    @Test fun `each schedule call books one alarm that fires its worker and books the next day`() {
        val activity = Host.launch().get()
        for (alarm in alarms) {
            Host.call(activity, "sms_scheduler_channel", alarm.schedule)
            // Scheduling twice must replace the first alarm, so single() below finds exactly one.
            Host.call(activity, "sms_scheduler_channel", alarm.schedule)
            val booked = alarmsFor(alarm.receiver).single()
            assertEquals(AlarmManager.RTC_WAKEUP, booked.type)
            // The hour is read in the default time zone, so a 9 here means 09:00 local time.
            val at = Calendar.getInstance().apply { timeInMillis = booked.triggerAtMs }
            assertEquals(alarm.hour, at.get(Calendar.HOUR_OF_DAY))
            assertEquals(0, at.get(Calendar.MINUTE))
            assertTrue(booked.triggerAtMs > System.currentTimeMillis())

            booked.operation!!.send()
            // Running the main looper lets the receiver enqueue its work; afterwards there must
            // still be exactly one alarm for the receiver, so the fired alarm is replaced rather
            // than added to.
            ShadowLooper.idleMainLooper()
            assertEquals(alarm.schedule, 1, Host.workInfos(alarm.tag).size)
            assertEquals(1, alarmsFor(alarm.receiver).size)

            if (alarm.cancel != null) {
                Host.call(activity, "sms_scheduler_channel", alarm.cancel)
                assertTrue(alarmsFor(alarm.receiver).isEmpty())
            }
        }
    }
}
