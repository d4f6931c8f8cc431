/*
 * Fills an SMS template by plain text replacement of fixed brace placeholders. Missing optional
 * values become empty strings, and any other placeholders are left as written.
 */
package com.lanvalix.app.sms_center.usecase

/**
 * جایگزینی متغیرهای قالب پیامک
 */
object InactiveSmsMessageBuilder {
    fun build(
        template: String,
        customerName: String,
        discountCode: String,
        expireDateMs: Long?,
        businessName: String?,
        discountKind: Int,
        discountValue: Double,
        minimumPurchaseAmount: Double?,
        maximumDiscountAmount: Double?,
    ): String {
        // The replacements run in sequence, so later steps also scan text inserted by earlier
        // ones. {MaxUsageCount} is always "1".
        return template
            .replace("{CustomerName}", customerName)
            .replace("{DiscountCode}", discountCode)
            .replace("{ExpireDate}", formatJalaliDate(expireDateMs))
            .replace("{BusinessName}", businessName ?: "")
            .replace("{DiscountValue}", formatDiscountValue(discountKind, discountValue))
            .replace("{MinPurchaseAmount}", formatAmount(minimumPurchaseAmount))
            .replace("{MaxDiscountAmount}", formatAmount(maximumDiscountAmount))
            .replace("{MaxUsageCount}", "1")
    }

    private fun formatJalaliDate(epochMs: Long?): String {
        if (epochMs == null) return ""
        val d = InactivePersianCalendarUtil.fromEpochMillis(epochMs)
        // A date of year 1403, month 1, day 5 becomes "1403/01/05".
        return "%04d/%02d/%02d".format(d.year, d.month, d.day)
    }

    /** kind=0 درصد → "٪NNN", در غیر این صورت فرمت مبلغ */
    private fun formatDiscountValue(kind: Int, value: Double): String {
        // Math.round rounds half up, so 12.5 gives "٪13".
        return if (kind == 0) "٪${Math.round(value)}"
        else formatAmount(value)
    }

    private fun formatAmount(amount: Double?): String {
        if (amount == null) return ""
        val rounded = Math.round(amount)
        // The thousands separator comes from the default locale, so 1234567.4 becomes "1,234,567"
        // in an English locale.
        return "%,d".format(rounded)
    }
}
