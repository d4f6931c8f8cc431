/*
 * Pairs a generated discount code string with its numeric id.
 */
package com.lanvalix.app.sms_center.usecase

data class LoyalGeneratedCode(
    val id: Long,
    val code: String
)
