/*
 * Integer codes stored in the queue's status column; the repository's SQL also writes 0, 3, 4 and
 * 8 as bare literals.
 */
package com.lanvalix.app.sms_center.data

object SmsJobStatus {
    const val PENDING = 0
    const val CLAIMED = 1
    const val SENDING = 2
    const val SENT_TO_PROVIDER = 3
    const val DELIVERY_CHECKING = 4
    const val DELIVERED = 5
    const val DELIVERY_FAILED = 6
    const val DELIVERY_UNKNOWN = 7
    const val FAILED_RETRY = 8
    const val FAILED_PERMANENT = 9
}
