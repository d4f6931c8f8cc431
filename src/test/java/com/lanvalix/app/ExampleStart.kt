package com.lanvalix.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: does the hosts' part (WorkManager, the database that Flutter creates), launches
 * MainActivity and asks two channels as the Dart side does. The plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleStart {
    /**
     * WorkManager must exist before MainActivity enqueues its work, and the database is created
     * and closed first, so the app opens it from disk.
     */
    @Test fun start() {
        Host.startWorkManager()
        Host.createDatabase().close()
        val activity = Host.launch().get()
        // The values are only printed, not asserted.
        println("hesabis/app_env getFlavor -> " + Host.call(activity, "hesabis/app_env", "getFlavor").value)
        println("hesabis/clock_integrity getElapsedRealtime -> " +
            Host.call(activity, "hesabis/clock_integrity", "getElapsedRealtime").value)
    }
}
