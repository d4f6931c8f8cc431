package com.lanvalix.app.network

/**
 * Configuration for one API endpoint. The [priority] number is the
 * selection order — lowest value tried first.
 */
data class ApiEndpointConfig(
    val baseUrl: String,
    val priority: Int,
    var isAvailable: Boolean = true,
    var lastFailureTime: Long? = null,
    var failureCount: Int = 0,
)
