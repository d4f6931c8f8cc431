/*
 * Outcome of a send: a message id and send date, or an error string.
 */
package com.lanvalix.app.sms_center.gateway

sealed class SmsGatewayResult {
    data class Success(val messageId: String, val sendDate: String) : SmsGatewayResult()
    data class Failure(val error: String) : SmsGatewayResult()
}
