package com.lanvalix.app.sms_center.usecase

/** تنظیمات تخفیف برای مشتری غیرفعال */
data class InactiveDiscountSettings(
    val discountId: Int,
    val discountKind: Int,
    val value: Double,
    val validityDays: Int?,
    val maximumDiscountAmount: Double?,
    val minimumPurchaseAmount: Double?,
)
