/*
 * Defines the integer codes for a recipient's status column, with TERMINAL listing the final ones.
 */
package com.lanvalix.app.sms_center.data

object CampaignRecipientStatus {
    const val PENDING = 0
    const val SENT = 1
    const val DELIVERED = 2
    const val FAILED = 3
    const val RETRYING = 4
    const val SKIPPED = 5
    const val CANCELED = 6

    val TERMINAL = setOf(DELIVERED, FAILED, SKIPPED, CANCELED)
}
