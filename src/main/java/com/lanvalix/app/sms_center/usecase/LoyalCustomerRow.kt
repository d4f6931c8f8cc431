/*
 * Customer row with a required id and first name; last name and mobile are nullable.
 */
package com.lanvalix.app.sms_center.usecase

data class LoyalCustomerRow(
    val id: Int,
    val firstName: String,
    val lastName: String?,
    val mobilePhone: String?
)
