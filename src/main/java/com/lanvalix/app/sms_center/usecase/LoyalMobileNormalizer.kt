/*
 * Turns free-form phone input into an 11-digit string starting with 09, or returns null when the
 * cleaned digits cannot take that form.
 */
package com.lanvalix.app.sms_center.usecase

object LoyalMobileNormalizer {
    // Maps Arabic-Indic and Persian digits to ASCII digits.
    private val digitMap: Map<Char, Char> = buildMap {
        for (i in 0..9) {
            put('٠' + i, '0' + i)
            put('۰' + i, '0' + i)
        }
    }

    private val validPattern = Regex("^09\\d{9}$")

    fun normalize(input: String?): String? {
        val trimmed = input?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        val mapped = trimmed.map { digitMap[it] ?: it }.joinToString("")
        var digits = mapped.replace(Regex("\\D"), "")
        if (digits.isEmpty()) return null
        // Example: "+98 912 345 6789" strips to 989123456789, and the 98 branch gives 09123456789.
        digits = when {
            digits.startsWith("0098") -> "0" + digits.substring(4)
            digits.startsWith("098") -> "0" + digits.substring(3)
            digits.startsWith("98") -> "0" + digits.substring(2)
            // A 10-digit number starting with 98 is caught by the earlier branch instead, so
            // 9812345678 becomes 012345678 and is rejected.
            digits.startsWith("9") && digits.length == 10 -> "0$digits"
            else -> digits
        }
        return if (validPattern.matches(digits)) digits else null
    }
}
