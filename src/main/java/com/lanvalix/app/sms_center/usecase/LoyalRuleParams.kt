/*
 * Carries a rule's metric code, numeric threshold and from/to bounds as plain data.
 */
package com.lanvalix.app.sms_center.usecase

data class LoyalRuleParams(
    val metric: Int,
    val threshold: Double,
    val fromDateSec: Long,
    val toDateSec: Long
)
