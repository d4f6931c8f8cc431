/*
 * Holds one queue row as SmsQueueRepository reads it, including its attempt and delivery-check
 * counters.
 */
package com.lanvalix.app.sms_center.data

data class SmsJob(
    val id: Int,
    val mobile: String,
    val message: String,
    val invoiceId: Int,
    val invoiceNumber: Int,
    val refType: Int,
    val refId: Int,
    val attemptCount: Int,
    val messageId: String?,
    val deliveryCheckCount: Int
)
