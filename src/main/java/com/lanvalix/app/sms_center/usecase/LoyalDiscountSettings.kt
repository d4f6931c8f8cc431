/*
 * Holds one discount's kind, value and optional validity days, discount cap and minimum purchase
 * as plain data.
 */
package com.lanvalix.app.sms_center.usecase

data class LoyalDiscountSettings(
    val discountId: Int,
    /** 0 = Percentage, otherwise Amount. */
    val discountKind: Int,
    val value: Double,
    val validityDays: Int?,
    val maximumDiscountAmount: Double?,
    val minimumPurchaseAmount: Double?
)
