/*
 * Contract for sending one SMS to a mobile number, tagged with an invoice id, using a worker's
 * config.
 */
package com.lanvalix.app.sms_center.gateway

import com.lanvalix.app.sms_center.data.WorkerConfig
import org.json.JSONException

interface SmsGateway {
    @Throws(JSONException::class)
    fun send(
        mobile: String,
        message: String,
        invoiceId: Int,
        config: WorkerConfig,
    ): SmsGatewayResult
}
