/*
 * Flags whether a recipient was inserted, a discount code was created and an SMS was queued.
 */
package com.lanvalix.app.sms_center.usecase

data class ProcessResult(
    val recipientInserted: Boolean,
    val discountCodeCreated: Boolean,
    val smsQueued: Boolean
)
