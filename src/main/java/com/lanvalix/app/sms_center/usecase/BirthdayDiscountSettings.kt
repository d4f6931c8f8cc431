package com.lanvalix.app.sms_center.usecase

/**
 * Private top-level class, so only code in this file can use it.
 */
private data class BirthdayDiscountSettings(
    val discountId: Int,
    val discountKind: Int,
    val value: Double,
    val validityDays: Int?,
    val maximumDiscountAmount: Double?,
    val minimumPurchaseAmount: Double?
)
