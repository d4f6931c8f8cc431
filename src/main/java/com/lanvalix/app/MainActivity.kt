/*
 * Starts the native half of the Flutter app. When the engine is configured, it adds seven native
 * plugins to it and books LogsMaintenanceWorker as unique periodic work that runs once a day. Both
 * steps run on every configuration, so the booking relies on its unique name to stay a single
 * request.
 */
package com.lanvalix.app

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.lanvalix.app.backup.BackupSchedulerPlugin
import com.lanvalix.app.clock.ClockIntegrityPlugin
import com.lanvalix.app.crypto_helper.CryptoHelperPlugin
import com.lanvalix.app.env.AppEnvironmentPlugin
import com.lanvalix.app.logging.ErrorLogChannelPlugin
import com.lanvalix.app.logging.LogsMaintenanceWorker
import com.lanvalix.app.posplugin.PosPlugin
import com.lanvalix.app.sms_center.SmsSchedulerPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import java.util.concurrent.TimeUnit

/** The Flutter host: registers the native plugins and starts the daily log maintenance. */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // The superclass call comes first, so the engine's own setup is finished before these
        // plugins are added; each configuration creates fresh plugin instances.
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(SmsSchedulerPlugin())
        flutterEngine.plugins.add(BackupSchedulerPlugin())
        flutterEngine.plugins.add(ErrorLogChannelPlugin())
        flutterEngine.plugins.add(PosPlugin())
        flutterEngine.plugins.add(CryptoHelperPlugin())
        flutterEngine.plugins.add(ClockIntegrityPlugin())
        flutterEngine.plugins.add(AppEnvironmentPlugin())

        // KEEP: an app start leaves the daily schedule already booked as it is.
        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
            LogsMaintenanceWorker.WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<LogsMaintenanceWorker>(1, TimeUnit.DAYS).build()
        )
    }
}
