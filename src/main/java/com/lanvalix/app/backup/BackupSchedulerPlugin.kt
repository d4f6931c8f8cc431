/*
 * Passes method calls from Dart on a named channel to the backup helpers and answers each call
 * once its helper returns. The context and channel are set in onAttachedToEngine and must exist
 * before any call arrives; detaching only clears the handler. Unknown method names get
 * notImplemented.
 */
package com.lanvalix.app.backup

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * BACKUP ZAMANLAYICI — Dart ile native backup zamanlayıcısı arasındaki MethodChannel köprüsü.
 */
class BackupSchedulerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        // The name must match the channel Dart opens, or no calls reach this handler.
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "scheduleBackupAlarm" -> {
                // The defaults 3 and 0 match the preference defaults. These arguments are used
                // only for this first alarm; later re-arming in onReceive reads hour and minute
                // from the preferences.
                val hour = call.argument<Int>("hour") ?: 3
                val minute = call.argument<Int>("minute") ?: 0
                // false means the exact-alarm grant is missing or AlarmManager threw; the Dart
                // side can then offer openExactAlarmSettings.
                val success = BackupAlarmReceiver.scheduleBackupAlarm(context, hour, minute)
                result.success(success)
            }
            "cancelBackupAlarm" -> {
                // Only the pending alarm is removed; a worker already enqueued still runs.
                BackupAlarmReceiver.cancelBackupAlarm(context)
                result.success(null)
            }
            "triggerBackupNow" -> {
                // Dart tarafından manuel tetikleme
                BackupAlarmReceiver.enqueueBackupWorker(context, reason = "manual_trigger_from_dart")
                result.success(null)
            }
            "logNative" -> {
                // Dart tarafındaki log satırlarını adb logcat üzerinde
                // görünür kılar (TAG = "BaranBackup").
                val message = call.argument<String>("message") ?: ""
                // A missing message logs just the "[Dart] " prefix.
                BackupLog.d("[Dart] $message")
                result.success(null)
            }
            "openExactAlarmSettings" -> {
                BackupAlarmReceiver.openExactAlarmSettings(context)
                result.success(null)
            }
            "canScheduleExactAlarms" -> {
                result.success(BackupAlarmReceiver.canScheduleExactAlarms(context))
            }
            // RESTART CATCH-UP — bkz. BackupCatchUp.kt'teki açıklama:
            // alarm bir Doze penceresi/force-stop nedeniyle kaçırılmışsa,
            // uygulama açılışında veya arka plana geçişte bunu yakalar.
            "checkMissedBackupOnAppOpen" -> {
                // The catch-up returns without enqueueing when backups are disabled or no
                // destination is stored.
                BackupCatchUp.checkAndEnqueueIfMissed(context, trigger = "app_open")
                result.success(null)
            }
            "checkMissedBackupOnAppBackground" -> {
                BackupCatchUp.checkAndEnqueueIfMissed(context, trigger = "app_background")
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        const val CHANNEL_NAME = "backup_scheduler_channel"
    }
}
