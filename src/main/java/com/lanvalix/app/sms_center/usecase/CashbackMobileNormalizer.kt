package com.lanvalix.app.sms_center.usecase

/**
 * Normalizes mobile numbers to a single canonical format before matching
 * or storing: 09XXXXXXXXX (always starts with 09, no country code or separators).
 *
 * Pure function, no Android dependency.
 */
internal object CashbackMobileNormalizer {

    private val validPattern = Regex("^09\\d{9}$")

    /**
     * Maps Eastern Arabic-Indic (U+06F0..U+06F9) and Arabic-Indic
     * (U+0660..U+0669) digits to ASCII digits.
     */
    private val digitMap: Map<Char, Char> = buildMap {
        for (i in 0..9) {
            put(('\u06F0' + i), '0' + i) // Eastern Arabic-Indic
        }
        for (i in 0..9) {
            put(('\u0660' + i), '0' + i) // Arabic-Indic
        }
    }

    fun normalize(input: String?): String? {
        val raw = input?.trim().orEmpty()
        if (raw.isEmpty()) return null

        // Map the digits before stripping, because the ASCII-only \D below would otherwise remove
        // Persian and Arabic digits.
        val ascii = raw.map { ch -> digitMap[ch] ?: ch }.joinToString("")

        val stripped = ascii.replace(Regex("\\D"), "")
        if (stripped.isEmpty()) return null

        // Prefixes are checked longest first, so "+98 912 123 4567" becomes "09121234567".
        val normalized = when {
            stripped.startsWith("0098") -> "0" + stripped.substring(4) // +98 international format
            stripped.startsWith("098")  -> "0" + stripped.substring(3) // country code with a leading zero
            stripped.startsWith("98")   -> "0" + stripped.substring(2) // bare country code, no separator
            stripped.startsWith("9") && stripped.length == 10 -> "0" + stripped // local leading zero dropped
            else -> stripped
        }

        // Returns null unless the result is exactly 11 digits starting with 09.
        return normalized.takeIf { it.matches(validPattern) }
    }
}
