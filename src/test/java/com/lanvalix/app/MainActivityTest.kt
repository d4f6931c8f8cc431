/*
 * Launches MainActivity through Robolectric and checks that a plugin channel answers and that the
 * log maintenance work is booked exactly once.
 */
package com.lanvalix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun setUp() = Host.startWorkManager()

    @Test fun `the start registers the plugins and the daily log maintenance`() {
        val activity = Host.launch().get()
        assertEquals("prod", Host.call(activity, "hesabis/app_env", "getFlavor").value)
        // A method the plugin does not know answers notImplemented, not an error.
        assertTrue(Host.call(activity, "hesabis/app_env", "nope").notImplemented)
        // WorkManager tags each request with its worker's class name, so this tag counts
        // LogsMaintenanceWorker bookings.
        assertEquals(1, Host.workInfos("com.lanvalix.app.logging.LogsMaintenanceWorker").size)
    }
}
