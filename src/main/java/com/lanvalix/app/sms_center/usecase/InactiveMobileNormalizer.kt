/*
 * Converts a free-form phone string to the 11-digit 09xxxxxxxxx form, or returns null when it
 * cannot.
 */
package com.lanvalix.app.sms_center.usecase

/**
 * نرمال‌سازی شماره موبایل به قالب 09xxxxxxxxx؛ در صورت نامعتبر بودن null
 */
object InactiveMobileNormalizer {
    private val digitMap: Map<Char, Char> = buildMap {
        for (i in 0..9) put('۰' + i, '0' + i)
        for (i in 0..9) put('٠' + i, '0' + i)
    }
    private val validPattern = Regex("^09\\d{9}$")

    fun normalize(input: String?): String? {
        val raw = input?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // Persian and Arabic-Indic digits become ASCII first, so the non-digit strip keeps them.
        val filtered = raw.map { digitMap[it] ?: it }.joinToString("")
        var clean = filtered.replace(Regex("\\D"), "")
        if (clean.isEmpty()) return null
        // Longer prefixes are tested first because "0098" also starts with "098". For example,
        // "+98 912 345 6789" becomes "989123456789", which becomes "09123456789".
        clean = when {
            clean.startsWith("0098") -> "0" + clean.substring(4)
            clean.startsWith("098") -> "0" + clean.substring(3)
            clean.startsWith("98") -> "0" + clean.substring(2)
            clean.startsWith("9") && clean.length == 10 -> "0$clean"
            else -> clean
        }
        // Any other length or prefix fails here and yields null.
        return if (validPattern.matches(clean)) clean else null
    }
}
