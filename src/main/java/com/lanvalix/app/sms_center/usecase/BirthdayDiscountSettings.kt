package com.lanvalix.app.sms_center.usecase

/**
 * Internal to the module, shared by the birthday campaign files.
 */
internal data class BirthdayDiscountSettings(
    val discountId: Int,
    val discountKind: Int,
    val value: Double,
    val validityDays: Int?,
    val maximumDiscountAmount: Double?,
    val minimumPurchaseAmount: Double?
)
