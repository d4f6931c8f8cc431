package com.lanvalix.app.network

/**
 * In-memory health+priority registry for a group of API endpoints
 * sharing the same failover policy.
 *
 * Selection is greedy: callers ask for the active base URL and we pick
 * the most-preferred *currently-healthy* endpoint by ascending
 * [ApiEndpointConfig.priority]. Failed endpoints are "soft-quarantined"
 * for [coolDownMs] after [failureThreshold] consecutive failures —
 * this keeps the app from hammering a known-dead endpoint while still
 * re-trying it periodically in case it comes back.
 *
 * This class only holds state. Actual request execution lives in
 * [NetworkClientProvider.executeWithFailover], which combines this
 * registry with the OkHttp client.
 */
class ApiEndpointManager(
    endpointConfigs: List<ApiEndpointConfig>,
    private val failureThreshold: Int = 3,
    private val coolDownMs: Long = 5L * 60L * 1000L,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Sorted once at construction, so every loop below visits endpoints in ascending priority
    // order; equal priorities keep their input order.
    val endpoints: List<ApiEndpointConfig> =
        endpointConfigs.sortedBy { it.priority }.also {
            require(it.isNotEmpty()) { "ApiEndpointManager requires at least one endpoint" }
        }

    /**
     * Currently-active base URL. Returns the most-preferred endpoint
     * that is not in cooldown. If everything is in cooldown, we still
     * return the most-preferred as a last-resort best effort.
     */
    @Synchronized
    fun activeBaseUrl(): String {
        // Each check may lift an expired cooldown, so calling this can change endpoint state as a
        // side effect.
        for (endpoint in endpoints) {
            refreshAvailability(endpoint)
            if (endpoint.isAvailable) return endpoint.baseUrl
        }
        // All endpoints in cooldown — pick the highest-priority one
        // and let the next request attempt to discover whether it has
        // recovered.
        return endpoints.first().baseUrl
    }

    /**
     * Returns the first endpoint in priority order, other than
     * [excluding], that is currently available, or null if none remain.
     * Used by [NetworkClientProvider.executeWithFailover] to find the
     * fallback.
     */
    @Synchronized
    fun nextAvailable(excluding: String): String? {
        // Unlike activeBaseUrl, this returns null rather than a last-resort URL when every other
        // endpoint is quarantined.
        for (endpoint in endpoints) {
            if (endpoint.baseUrl == excluding) continue
            refreshAvailability(endpoint)
            if (endpoint.isAvailable) return endpoint.baseUrl
        }
        return null
    }

    // Clears the failure count, so only consecutive failures reach the threshold. It also ends a
    // quarantine early without waiting for cooldown.
    @Synchronized
    fun recordSuccess(baseUrl: String) {
        find(baseUrl)?.apply {
            failureCount = 0
            isAvailable = true
        }
    }

    // Unknown URLs are ignored. With the default threshold of 3, the third consecutive failure
    // quarantines the endpoint and starts its cooldown.
    @Synchronized
    fun recordFailure(baseUrl: String) {
        val endpoint = find(baseUrl) ?: return
        endpoint.failureCount += 1
        if (endpoint.failureCount >= failureThreshold) {
            endpoint.isAvailable = false
            endpoint.lastFailureTime = now()
        }
    }

    // Not synchronized; it only reads the immutable endpoint list and priority. Only priority 0 is
    // labelled "Primary", so any other priority reads as "Backup".
    fun labelFor(baseUrl: String): String = when (find(baseUrl)?.priority) {
        null -> baseUrl
        0 -> "Primary"
        else -> "Backup"
    }

    // An endpoint with isAvailable false but no lastFailureTime stays unavailable until
    // recordSuccess. With the default 300000 ms cooldown, a failure at t=1000 clears at t>=301000.
    private fun refreshAvailability(endpoint: ApiEndpointConfig) {
        if (!endpoint.isAvailable) {
            val lastFailure = endpoint.lastFailureTime ?: return
            if (now() - lastFailure >= coolDownMs) {
                endpoint.isAvailable = true
                endpoint.failureCount = 0
            }
        }
    }

    private fun find(baseUrl: String): ApiEndpointConfig? =
        endpoints.firstOrNull { it.baseUrl == baseUrl }

    companion object {
        const val PRIMARY_BARAN_URL: String = "https://api.primary-host.example/apiAndroidApp/"
        const val BACKUP_BARAN_URL: String = "https://api.backup-host.example/apiAndroidApp/"

        /**
         * Built-in primary/backup config. Singleton so that all callers
         * share the same failure-history.
         */
        fun baran(): ApiEndpointManager = synchronized(registryLock) {
            // The cached instance is reused for the whole process, so all callers share one
            // failure history.
            registry["baran"] ?: ApiEndpointManager(
                listOf(
                    ApiEndpointConfig(baseUrl = PRIMARY_BARAN_URL, priority = 0),
                    ApiEndpointConfig(baseUrl = BACKUP_BARAN_URL, priority = 1),
                ),
            ).also { registry["baran"] = it }
        }

        /**
         * Single-endpoint manager for the given base URL. There is no
         * failover list here, but wrapping with the manager keeps the
         * OkHttp call site uniform.
         *
         * Re-creates the manager when the base URL changes so a
         * previously-quarantined endpoint state does not carry over.
         */
        fun payamkotah(baseUrl: String): ApiEndpointManager = synchronized(registryLock) {
            val existing = registry["payamkotah"]
            // Only the URL is compared. A changed URL replaces the manager and drops the old
            // failure state; the same URL keeps it.
            if (existing == null || existing.endpoints.firstOrNull()?.baseUrl != baseUrl) {
                ApiEndpointManager(
                    listOf(ApiEndpointConfig(baseUrl = baseUrl, priority = 0)),
                ).also { registry["payamkotah"] = it }
            } else {
                existing
            }
        }

        /**
         * Drops every singleton registry entry.
         */
        fun resetForTesting() {
            synchronized(registryLock) { registry.clear() }
        }

        private val registry = HashMap<String, ApiEndpointManager>()
        private val registryLock = Any()
    }
}
