/*
 * Connects a Flutter method channel to Android scheduling. Each call name is routed to a
 * receiver's alarm helper, a WorkManager enqueue, or a teardown routine. The channel and
 * application context are set when the plugin attaches to the engine, so every handler relies on
 * that attach having run first. A supervisor-backed IO coroutine scope carries the one suspending
 * path: it cancels all tagged SMS-Center work, polls until none reports RUNNING, then answers on
 * the main thread. Detaching clears the handler and cancels that scope.
 */
package com.lanvalix.app.sms_center

import android.content.Context
import android.util.Log

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.lanvalix.app.sms_center.receivers.BirthdayAlarmReceiver
import com.lanvalix.app.sms_center.receivers.BootCompletedReceiver
import com.lanvalix.app.sms_center.receivers.CashbackNotificationAlarmReceiver
import com.lanvalix.app.sms_center.receivers.CustomerMetricsAlarmReceiver
import com.lanvalix.app.sms_center.receivers.InactiveCampaignAlarmReceiver
import com.lanvalix.app.sms_center.receivers.LoyalCampaignAlarmReceiver
import com.lanvalix.app.sms_center.workers.CampaignStatusSyncWorker
import com.lanvalix.app.sms_center.workers.SmsWorker
import com.lanvalix.app.sms_center.workers.enqueueCashbackNotificationWorker

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SmsSchedulerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later calls. The IO
     * dispatcher suits the cancel routine, which blocks on WorkManager futures with get(). The
     * scope is cancelled on detach and is not rebuilt in this class, so it serves a single attach
     * cycle.
     */
    private val pluginScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The application context is used, not a screen's context, so the alarm and WorkManager
        // helpers hold a context that outlives any activity.
        context = binding.applicationContext
        // Calls arrive here only if the Dart side opens a channel with exactly this name.
        channel = MethodChannel(binding.binaryMessenger, "sms_scheduler_channel")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The handler is removed first, so no new call can start work on a scope that is about to
        // be cancelled.
        channel.setMethodCallHandler(null)
        // Cancel any in-flight suspending work (cancelAllWorkForRestore).
        pluginScope.cancel()
    }

    /**
     * Every branch except cancelAllWorkForRestore replies before returning, and most reply with
     * null. Any unknown method name gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // ── SmsWorker ──
            "triggerSmsWorker" -> {
                triggerSmsWorker()
                result.success(null)
            }

            // ── SmsWorker daily alarm scheduling ───────────────────────────────
            "scheduleDailySmsAlarm" -> {
                // Defaults to 20:00 when no time is passed
                val hour = call.argument<Int>("hour") ?: 20
                // A missing minute defaults to 0. Passing only hour=7 schedules 07:00, and passing
                // neither value gives 20:00. No range check happens here; the values go straight
                // to scheduleDailyAlarm.
                val minute = call.argument<Int>("minute") ?: 0
                BootCompletedReceiver.scheduleDailyAlarm(context, hour, minute)
                result.success(null)
            }
            "cancelDailySmsAlarm" -> {
                BootCompletedReceiver.cancelDailyAlarm(context)
                result.success(null)
            }

            // ── CashbackNotificationWorker (daily alarm) ────────────────
            "scheduleCashbackAlarm" -> {
                CashbackNotificationAlarmReceiver.scheduleCashbackNotificationAlarm(context)
                result.success(null)
            }
            "cancelCashbackAlarm" -> {
                CashbackNotificationAlarmReceiver.cancelCashbackNotificationAlarm(context)
                result.success(null)
            }
            "triggerCashbackNotifications" -> {
                enqueueCashbackNotificationWorker(context, 10L)
                result.success(null)
            }

            // ── BirthdayCampaignWorker (alarm) ───────────────────────────
            "scheduleBirthdayAlarm" -> {
                BirthdayAlarmReceiver.scheduleBirthdayAlarm(context)
                result.success(null)
            }
            "cancelBirthdayAlarm" -> {
                BirthdayAlarmReceiver.cancelBirthdayAlarm(context)
                result.success(null)
            }

            // ── InactiveCampaignWorker (alarm) ───────────────────────────
            "scheduleInactiveCampaignAlarm" -> {
                InactiveCampaignAlarmReceiver.scheduleInactiveCampaignAlarm(context)
                result.success(null)
            }
            "cancelInactiveCampaignAlarm" -> {
                InactiveCampaignAlarmReceiver.cancelInactiveCampaignAlarm(context)
                result.success(null)
            }

            // ── CustomerMetricsWorker (alarm) ─────────────────────────────
            "scheduleCustomerMetricsAlarm" -> {
                CustomerMetricsAlarmReceiver.scheduleCustomerMetricsAlarm(context)
                result.success(null)
            }

            // ── LoyalCampaignWorker (alarm) ──────────────────────────────
            "scheduleLoyalCampaignAlarm" -> {
                LoyalCampaignAlarmReceiver.scheduleLoyalCampaignAlarm(context)
                result.success(null)
            }
            "cancelLoyalCampaignAlarm" -> {
                LoyalCampaignAlarmReceiver.cancelLoyalCampaignAlarm(context)
                result.success(null)
            }

            // ── CampaignStatusSyncWorker (on-demand + teardown before restore) ──
            "cancelAllWorkForRestore" -> {
                // Runs on the plugin scope because cancelSmsCenterWorkAndAwaitIdle() suspends.
                // The result is delivered on the main thread, as Flutter MethodChannel requires.
                pluginScope.launch {
                    // stillActive is true only when the wait timed out. The reply inverts it, so
                    // Dart receives true when all work stopped. If something was still RUNNING
                    // after the timeout, Dart receives false.
                    val stillActive = cancelSmsCenterWorkAndAwaitIdle()
                    withContext(Dispatchers.Main) {
                        result.success(!stillActive)
                    }
                }
            }
            "triggerCampaignStatusSync" -> {
                // The sync is only requested here. A null success does not mean the sync has
                // finished.
                CampaignStatusSyncWorker.triggerNow(context)
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * The cancel routine covers exactly these ten tags. Work carrying only other tags is left
     * alone.
     */
    companion object {
        /** Tags of all SMS-Center workers. */
        private val SMS_CENTER_WORK_TAGS = listOf(
            "sms_send_worker",
            "delivery_check",
            "campaign_status_sync",
            "customer_metrics_refresh_worker",
            "birthday_campaign_worker",
            "inactive_campaign_worker",
            "loyal_campaign_worker",
            "cashback_notification_worker",
            "daily_sms_worker",
            "backup_worker",
        )
        /**
         * A 3,000 ms timeout with a 100 ms poll interval allows roughly 30 checks before giving
         * up.
         */
        private const val CANCEL_CONFIRM_TIMEOUT_MS = 3_000L
        private const val CANCEL_CONFIRM_POLL_INTERVAL_MS = 100L
    }

    /**
     * Cancels every SMS-Center work chain by tag, then waits up to [CANCEL_CONFIRM_TIMEOUT_MS],
     * polling every [CANCEL_CONFIRM_POLL_INTERVAL_MS], for WorkManager to report none of them in
     * the RUNNING state.
     *
     * Returns true if some work was still running when the wait timed out.
     */
    private suspend fun cancelSmsCenterWorkAndAwaitIdle(): Boolean {
        val workManager = WorkManager.getInstance(context)
        SMS_CENTER_WORK_TAGS.forEach { tag ->
            try {
                // result.get() blocks until WorkManager has recorded the cancellation, so the
                // polling below sees the updated states. A failure for one tag is logged, and the
                // loop still cancels the remaining tags.
                workManager.cancelAllWorkByTag(tag).result.get()
            } catch (exception: Exception) {
                Log.e("SmsSchedulerPlugin", "cancelAllWorkByTag($tag) failed: ${exception.message}")
            }
        }

        // The deadline uses wall-clock time. It is fixed once, so time spent in slow lookups
        // counts against the same 3,000 ms.
        val deadline = System.currentTimeMillis() + CANCEL_CONFIRM_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            // any() stops at the first tag that has a RUNNING worker. ENQUEUED, BLOCKED and
            // CANCELLED states all count as idle here.
            val anyRunning = SMS_CENTER_WORK_TAGS.any { tag ->
                val infos = workManager.getWorkInfosByTag(tag).get()
                infos.any { it.state == WorkInfo.State.RUNNING }
            }
            if (!anyRunning) {
                // No cancelled chain is still running.
                return false
            }
            // delay suspends rather than blocks, and it can be cancelled. Cancelling pluginScope
            // on detach therefore ends this wait early.
            delay(CANCEL_CONFIRM_POLL_INTERVAL_MS)
        }

        // This line is reached only after the deadline passes with at least one tag still showing
        // a RUNNING worker on its last check.
        Log.w("SmsSchedulerPlugin", "cancelAllWorkForRestore: timed out waiting for workers to stop")
        return true
    }

    private fun triggerSmsWorker() {
        // CONNECTED accepts any working network, so the worker waits only while the device is
        // offline.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // The unique work name doubles as the tag, so this chain can be found by tag lookups as
        // well as by its unique name.
        val workRequest = OneTimeWorkRequest.Builder(SmsWorker::class.java)
            .setConstraints(constraints)
            .addTag(SmsWorker.WORK_NAME)
            .build()

        // Unique + APPEND_OR_REPLACE: if a send chain is already scheduled/running, the new chain
        // is queued to start after it finishes instead of replacing a live one.
        WorkManager.getInstance(context).enqueueUniqueWork(
            SmsWorker.WORK_NAME,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            workRequest,
        )
        // A log line saying the worker was enqueued means the request was handed to WorkManager,
        // not that the worker has run.
        Log.d("SmsSchedulerPlugin", "SmsWorker enqueued by Flutter (unique, network-constrained)")
    }
}
