/*
 * Masks tokens, phone numbers and long digit runs in log text; sanitize copies an entry, passing
 * its message and each non-null optional text through sanitizeText.
 */
package com.lanvalix.app.logging

/**
 * حذف/ماسک اطلاعات حساس در متن لاگ.
 */
object ErrorLogSanitizer {
    private val bearerTokenRegex = Regex("(?i)(authorization\\s*:?\\s*)?bearer\\s+[A-Za-z0-9._\\-]+")
    /**
     * Group 1 keeps the key and separator and group 4 keeps a closing quote, so only values of six
     * or more allowed characters are masked.
     */
    private val tokenKeyRegex = Regex("(?i)(\"?(token|api[_-]?key)\"?\\s*[:=]\\s*\"?)([A-Za-z0-9._\\-]{6,})(\"?)")
    private val iranMobileRegex = Regex("(?:\\+98|0098|0)9\\d{9}")
    private val longDigitRunRegex = Regex("\\d{10,}")

    fun sanitize(entry: ErrorLogEntry): ErrorLogEntry {
        return entry.copy(
            message = sanitizeText(entry.message),
            exception = entry.exception?.let(::sanitizeText),
            stackTrace = entry.stackTrace?.let(::sanitizeText),
            metadata = entry.metadata?.let(::sanitizeText)
        )
    }

    fun sanitizeText(input: String): String {
        // Mobile masking runs before the ten-digit rule, so an eleven-digit number starting with
        // 09 becomes 09******* rather than ten stars.
        return input
            .replace(bearerTokenRegex, "Bearer ***")
            .replace(tokenKeyRegex) { m -> "${m.groupValues[1]}***${m.groupValues[4]}" }
            .replace(iranMobileRegex, "09*******")
            .replace(longDigitRunRegex, "**********")
    }
}
