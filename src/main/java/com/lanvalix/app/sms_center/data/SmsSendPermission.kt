/*
 * The result of a send check: either allowed, or denied with a reason text.
 */
package com.lanvalix.app.sms_center.data

sealed class SmsSendPermission {
    object Allowed : SmsSendPermission()
    data class Denied(val reason: String) : SmsSendPermission()
}
