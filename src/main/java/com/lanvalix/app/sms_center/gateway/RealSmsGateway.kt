/*
 * Sends one SMS over HTTP and turns the reply into a SmsGatewayResult. The mobile number, message
 * and invoice id are packed into a JSON payload with the config's line number. That payload is
 * posted to SendSingleSMS through NetworkClientProvider's failover over the payamkotah endpoints.
 * A non-2xx status, an isSuccess of false, or an exception inside the request and parsing block
 * each become a Failure instead of propagating.
 */
package com.lanvalix.app.sms_center.gateway

import android.util.Log
import com.lanvalix.app.network.ApiEndpointManager
import com.lanvalix.app.network.NetworkClientProvider
import com.lanvalix.app.sms_center.data.WorkerConfig
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

class RealSmsGateway : SmsGateway {
    private val tag = "RealSmsGateway"

    @Throws(JSONException::class)
    override fun send(mobile: String, message: String, invoiceId: Int, config: WorkerConfig): SmsGatewayResult {
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        val payload = JSONObject().apply {
            put("LineNumber", config.lineNumber)
            put("receptor", mobile)
            put("message", message)
            put("clientReferenceId", invoiceId.toString())
        }.toString()

        return try {
            // The lambda builds the request for a given base URL, so whichever endpoint is used
            // receives the same payload and ApiKey header. The header is empty if no key was
            // resolved.
            val response = NetworkClientProvider.executeWithFailover(
                ApiEndpointManager.payamkotah(config.payamkotahBaseUrl),
            ) { baseUrl ->
                Request.Builder()
                    .url(baseUrl + "SendSingleSMS")
                    .addHeader("ApiKey", config.resolvedApiKey.orEmpty())
                    .post(RequestBody.create(mediaType, payload))
                    .build()
            }
            // A missing body becomes an empty string, which JSONObject rejects, so that case ends
            // in the catch.
            val body = response.body?.string().orEmpty()
            // Only the first 200 characters of the body are logged.
            Log.d(tag, "HTTP ${response.code} body=${body.take(200)}")
            if (!response.isSuccessful) {
                return SmsGatewayResult.Failure("http_${response.code}")
            }

            val obj = JSONObject(body)
            val ok = obj.optBoolean("isSuccess", false)
            if (!ok) {
                return SmsGatewayResult.Failure(obj.optString("message", "api_error"))
            }

            val value = obj.optJSONObject("value")
            // With no value object, both fields are empty. If value exists but lacks messageId,
            // optLong yields 0, so messageId is "0".
            val messageId = value?.optLong("messageId")?.toString().orEmpty()
            val sendDate = value?.optString("sendDate").orEmpty()
            SmsGatewayResult.Success(messageId = messageId, sendDate = sendDate)
        } catch (error: Exception) {
            Log.e(tag, "send failed: ${error.message}", error)
            // An exception with no message is reported as network_error.
            SmsGatewayResult.Failure(error.message ?: "network_error")
        }
    }
}
