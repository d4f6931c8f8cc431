/*
 * Builds a birthday SMS by replacing each known placeholder in the template with a formatted
 * value. Dates become Jalali dates through BirthdayPersianCalendarUtil, amounts are rounded and
 * grouped by thousands, and missing optional values become empty text.
 */
package com.lanvalix.app.sms_center.usecase

internal object BirthdaySmsMessageBuilder {

    fun build(
        template: String,
        customerName: String,
        discountCode: String,
        expireDateMs: Long?,
        businessName: String?,
        discountKind: Int,
        discountValue: Double,
        minimumPurchaseAmount: Double?,
        maximumDiscountAmount: Double?
    ): String {
        // Replacements run in order, so placeholders absent from the template stay untouched;
        // {MaxUsageCount} is always filled with 1.
        return template
            .replace("{CustomerName}", customerName)
            .replace("{DiscountCode}", discountCode)
            .replace("{ExpireDate}", formatJalaliDate(expireDateMs))
            .replace("{BusinessName}", businessName.orEmpty())
            .replace("{DiscountValue}", formatDiscountValue(discountKind, discountValue))
            .replace("{MinPurchaseAmount}", formatAmount(minimumPurchaseAmount))
            .replace("{MaxDiscountAmount}", formatAmount(maximumDiscountAmount))
            .replace("{MaxUsageCount}", "1")
    }

    private fun formatJalaliDate(epochMs: Long?): String {
        if (epochMs == null) return ""
        val day = BirthdayPersianCalendarUtil.fromEpochMillis(epochMs)
        // Zero-padded, so year 1403, month 2, day 5 gives 1403/02/05.
        return String.format("%04d/%02d/%02d", day.year, day.month, day.day)
    }

    /**
     * Kind 0 becomes a rounded percentage, so 12.5 gives ٪13. Every other kind is formatted as an
     * amount.
     */
    private fun formatDiscountValue(kind: Int, value: Double): String {
        // نوع ۰ = درصدی
        return if (kind == 0) {
            "٪${Math.round(value)}"
        } else {
            formatAmount(value)
        }
    }

    private fun formatAmount(amount: Double?): String {
        if (amount == null) return ""
        // Rounds to a Long and then groups with the default locale's separator, so 1234567.6 gives
        // 1,234,568 in an English locale.
        return String.format("%,d", Math.round(amount))
    }
}
