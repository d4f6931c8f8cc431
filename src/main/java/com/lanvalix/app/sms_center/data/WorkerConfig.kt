/*
 * Holds the endpoints, credentials and line settings a worker sends with. The nullable fields may
 * still be unresolved.
 */
package com.lanvalix.app.sms_center.data

data class WorkerConfig(
    val baranApiBaseUrl: String,
    val baranApiKey: String,
    val payamkotahBaseUrl: String,
    val packNumber: String?,
    val nationalCode: String?,
    val deviceId: String?,
    val resolvedApiKey: String?,
    val lineNumber: String?,
    val isDemo: Boolean?,
    val demoRemain: Int?,
    val demoCheckedAt: Long?,
) {
    /**
     * True only when the resolved API key, line number and pack number are all non-null.
     */
    val isReady: Boolean
        get() = resolvedApiKey != null && lineNumber != null && packNumber != null
}
