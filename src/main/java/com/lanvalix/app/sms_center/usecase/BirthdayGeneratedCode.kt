package com.lanvalix.app.sms_center.usecase

/**
 * Internal to the module, shared by the birthday campaign files.
 */
internal data class BirthdayGeneratedCode(
    val id: Long,
    val code: String
)
