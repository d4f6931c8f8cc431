/*
 * Supplies the SmsGateway in use; each call returns a new RealSmsGateway.
 */
package com.lanvalix.app.sms_center.gateway

object SmsGatewayFactory {
    fun create(): SmsGateway = RealSmsGateway()
}
