package com.lanvalix.app.sms_center.usecase

/**
 * Normalizes mobile numbers to a single canonical format before matching
 * or storing: 09XXXXXXXXX (always starts with 09, no country code or separators).
 *
 * Pure function, no Android dependency.
 */
internal object BirthdayMobileNormalizer {

    private val validPattern = Regex("^09\\d{9}$")

    private val digitMap = buildMap {
        // Eastern Arabic-Indic: U+06F0 .. U+06F9 -> 0..9
        for (i in 0..9) put((0x06F0 + i).toChar(), ('0' + i))
        // Arabic-Indic: U+0660 .. U+0669 -> 0..9
        for (i in 0..9) put((0x0660 + i).toChar(), ('0' + i))
    }

    fun normalize(input: String?): String? {
        val raw = input?.trim().orEmpty()
        if (raw.isEmpty()) return null

        // Map Persian and Arabic digits first, because the ASCII-only \D below would otherwise
        // strip them as non-digits.
        val ascii = raw.map { ch -> digitMap[ch] ?: ch }.joinToString("")

        var stripped = ascii.replace(Regex("\\D"), "")
        if (stripped.isEmpty()) return null

        // Longest prefix first: "00989121234567" becomes "09121234567" here instead of matching
        // "98" later.
        stripped = when {
            stripped.startsWith("0098") -> "0" + stripped.substring(4)
            stripped.startsWith("098")  -> "0" + stripped.substring(3)
            stripped.startsWith("98")   -> "0" + stripped.substring(2)
            // A 10-digit number such as "9121234567" gets its leading zero back.
            stripped.startsWith("9") && stripped.length == 10 -> "0" + stripped
            else -> stripped
        }

        // Anything that is not exactly 11 digits starting with 09 yields null.
        return stripped.takeIf { it.matches(validPattern) }
    }
}
