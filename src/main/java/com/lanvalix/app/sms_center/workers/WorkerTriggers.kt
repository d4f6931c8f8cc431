/*
 * Builds one-time requests for the SMS sender and the cashback notification worker. Each is
 * enqueued as unique work under its worker's WORK_NAME, which is also its tag. APPEND_OR_REPLACE
 * chains a new request after any pending one with the same name, so repeated triggers run in order
 * instead of being dropped. A failed or cancelled chain is replaced rather than blocking the new
 * request.
 */
package com.lanvalix.app.sms_center.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Enqueue the SMS send worker; it runs only with a network connection. */
fun enqueueSmsWorker(context: Context) {
    // The request waits in the queue until a network is connected; it is not failed when the
    // network is missing.
    val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    val request = OneTimeWorkRequestBuilder<SmsWorker>()
        .setConstraints(constraints)
        .addTag(SmsWorker.WORK_NAME)
        .build()

    WorkManager.getInstance(context).enqueueUniqueWork(
        SmsWorker.WORK_NAME,
        ExistingWorkPolicy.APPEND_OR_REPLACE,
        request
    )
}

/** Enqueue the cashback notification worker after an optional delay in seconds. */
fun enqueueCashbackNotificationWorker(context: Context, delaySeconds: Long = 0L) {
    // A delaySeconds of 0 makes the request eligible at once, and 30 holds it for 30 seconds.
    // Unlike the SMS request, it has no network constraint.
    val request = OneTimeWorkRequestBuilder<CashbackNotificationWorker>()
        .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
        .addTag(CashbackNotificationWorker.WORK_NAME)
        .build()

    WorkManager.getInstance(context).enqueueUniqueWork(
        CashbackNotificationWorker.WORK_NAME,
        ExistingWorkPolicy.APPEND_OR_REPLACE,
        request
    )
}
