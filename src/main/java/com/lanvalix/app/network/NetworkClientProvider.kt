package com.lanvalix.app.network

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Shared OkHttp client + per-provider failover wrapper.
 *
 * `OkHttpClient` holds a connection pool and other warm state, so one
 * shared instance lets every call site reuse it.
 *
 * Keeping [executeWithFailover] in one place means every caller
 * gets the *Primary → Backup → mark-failed → recover-on-success*
 * contract from an [ApiEndpointManager].
 *
 * The shared client adds no headers or interceptors of its own.
 */
object NetworkClientProvider {

    /**
     * Process-wide OkHttp client. 15 s connect, 20 s read, 25 s
     * write.
     */
    val client: OkHttpClient by lazy {
        // These are per-phase limits, not a total deadline. One failover can take up to roughly
        // two full sets of timeouts.
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(25, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Executes the request built by [buildRequest] against
     * [manager]'s currently-active base URL. On a failover-eligible
     * exception ([isFailoverEligible]) the wrapper:
     *
     * 1. Records the failure on the active endpoint (feeds the
     *    manager's cooldown logic).
     * 2. Logs the failure via [Log.d].
     * 3. Rebuilds the request against the next healthy endpoint
     *    and retries once. If there is no such endpoint, the
     *    original exception is rethrown; if the retry fails, its
     *    exception is rethrown.
     *
     * On a successful response we call
     * [ApiEndpointManager.recordSuccess] so a previously-quarantined
     * endpoint returns to service the moment it responds.
     *
     * Responses with HTTP error codes (5xx, 4xx) are NOT failover
     * triggers — those are application-level responses and do not
     * cause a base-URL flip.
     */
    @Throws(IOException::class)
    fun executeWithFailover(
        manager: ApiEndpointManager,
        buildRequest: (baseUrl: String) -> Request,
    ): Response {
        val activeBase = manager.activeBaseUrl()
        return try {
            // A response of any HTTP status counts as success here, so 4xx and 5xx still reset the
            // endpoint's failure count.
            val response = client.newCall(buildRequest(activeBase)).execute()
            manager.recordSuccess(activeBase)
            response
        } catch (ex: Exception) {
            // Only transport-level exceptions switch endpoints. Anything else propagates without
            // recording a failure.
            if (!isFailoverEligible(ex)) throw ex

            manager.recordFailure(activeBase)
            // Logs only the exception class name, not its message.
            Log.d(TAG, "${manager.labelFor(activeBase)} failed\nReason: ${ex.javaClass.simpleName}")

            // Excluding the active URL stops a one-endpoint manager from retrying the same URL.
            // There is exactly one retry, never a loop over all endpoints.
            val fallback = manager.nextAvailable(excluding = activeBase)
                ?: throw ex // no distinct fallback available; surface the original

            Log.d(TAG, "Using ${manager.labelFor(fallback)} endpoint")
            try {
                val response = client.newCall(buildRequest(fallback)).execute()
                manager.recordSuccess(fallback)
                Log.d(TAG, "Success")
                response
            } catch (fallbackEx: Exception) {
                manager.recordFailure(fallback)
                throw fallbackEx
            }
        }
    }

    private const val TAG = "ApiFailoverManager"
}
