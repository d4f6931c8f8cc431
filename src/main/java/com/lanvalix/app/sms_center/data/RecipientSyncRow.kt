/*
 * Holds one recipient row joined with its queue job, as read by CampaignRecipientRepository.
 */
package com.lanvalix.app.sms_center.data

data class RecipientSyncRow(
    val recipientId: Int,
    val recipientStatus: Int,
    val queueStatus: Int,
    val messageId: String?,
    val deliveryStatus: String?,
    val finalizedAt: Long?,
    val lastError: String?
)
