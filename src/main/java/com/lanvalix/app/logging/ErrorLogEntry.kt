/*
 * Holds one error record: a creation time in epoch milliseconds set at construction, text details,
 * and a sync flag that starts false.
 */
package com.lanvalix.app.logging

data class ErrorLogEntry(
    val id: Long = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val module: String,
    val feature: String,
    val source: String,
    val message: String,
    val exception: String? = null,
    val stackTrace: String? = null,
    val metadata: String? = null,
    val isSynced: Boolean = false
)
