/*
 * Checks ApiEndpointManager's quarantine and cooldown with an injected clock. Then it checks
 * NetworkClientProvider.executeWithFailover against a local SmsProviderServer and a port where
 * nothing listens.
 */
package com.lanvalix.app.network

import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import smsprovider.SmsProviderServer
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class NetworkFailoverTest {
    private val provider = SmsProviderServer(apiKey = "key-1", lineNumber = "1").start()
    /**
     * Binds port 0 to get a free port and closes the socket at once, so connections to this base
     * URL are refused.
     */
    private val deadBase = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"

    @After fun tearDown() = provider.stop()

    @Test fun `an endpoint is quarantined after three failures and back after its cooldown`() {
        var now = 1_000L
        val manager = ApiEndpointManager(
            listOf(ApiEndpointConfig("b/", 1), ApiEndpointConfig("a/", 0)), coolDownMs = 500, now = { now })
        repeat(2) { manager.recordFailure("a/") }
        assertEquals("a/", manager.activeBaseUrl())
        // The third failure quarantines "a/" for coolDownMs.
        manager.recordFailure("a/")
        assertEquals("b/", manager.activeBaseUrl())
        // At 499 of the 500 ms "a/" is still out; at 500 it is back.
        now += 499
        assertEquals("b/", manager.activeBaseUrl())
        now += 1
        assertEquals("a/", manager.activeBaseUrl())

        repeat(3) { manager.recordFailure("a/"); manager.recordFailure("b/") }
        // With both endpoints quarantined, activeBaseUrl still answers "a/", while nextAvailable
        // excluding "a/" finds none.
        assertEquals("a/", manager.activeBaseUrl())
        assertEquals(null, manager.nextAvailable(excluding = "a/"))
        // A success ends the quarantine of "b/" at once, before its cooldown runs out.
        manager.recordSuccess("b/")
        assertEquals("b/", manager.activeBaseUrl())
    }

    private fun call(manager: ApiEndpointManager) =
        NetworkClientProvider.executeWithFailover(manager) { base -> Request.Builder().url(base + "GetMessageStatus").build() }

    @Test fun `a transport failure fails over once to the next endpoint, an HTTP error does not`() {
        val manager = ApiEndpointManager(listOf(ApiEndpointConfig(deadBase, 0), ApiEndpointConfig(provider.baseUrl, 1)))
        // The dead endpoint refuses the connection, one failure is counted, and the retry on the
        // provider returns its 405.
        call(manager).use { assertEquals(405, it.code) }
        assertEquals(1, manager.endpoints[0].failureCount)

        val httpError = ApiEndpointManager(listOf(ApiEndpointConfig(provider.baseUrl, 0), ApiEndpointConfig(deadBase, 1)))
        // A 405 is an answer, not a transport failure, so the dead fallback is never tried and no
        // failure is counted.
        call(httpError).use { assertEquals(405, it.code) }
        assertTrue(httpError.endpoints.all { it.failureCount == 0 })

        val allDead = ApiEndpointManager(listOf(ApiEndpointConfig(deadBase, 0)))
        // With no other endpoint to try, the refused connection's ConnectException reaches the
        // caller.
        assertTrue(runCatching { call(allDead) }.exceptionOrNull() is java.net.ConnectException)
    }
}
