package com.lanvalix.app.sms_center.usecase

/**
 * Private top-level class, visible only within this file.
 */
private data class BirthdayGeneratedCode(
    val id: Long,
    val code: String
)
