package com.lanvalix.app.sms_center.usecase

/** One customer row with a non-null birth date (month/day compared after Persian conversion). */
internal data class BirthdayCustomerRow(
    val id: Int,
    val firstName: String,
    val lastName: String?,
    val mobilePhone: String?
)
