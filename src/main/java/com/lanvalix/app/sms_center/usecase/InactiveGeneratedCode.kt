/*
 * Pairs a generated code string with its Long id.
 */
package com.lanvalix.app.sms_center.usecase

data class InactiveGeneratedCode(val id: Long, val code: String)
