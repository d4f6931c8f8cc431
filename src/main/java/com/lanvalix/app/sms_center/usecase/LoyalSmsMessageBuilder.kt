/*
 * Fills an SMS template by swapping fixed brace placeholders for the customer, code, Persian
 * expiry date, business name and formatted amounts.
 */
package com.lanvalix.app.sms_center.usecase

object LoyalSmsMessageBuilder {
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
        // Every occurrence of each placeholder is replaced, and absent placeholders leave the text
        // unchanged. Null optional values become empty text, and {MaxUsageCount} is always 1.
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
        val md = LoyalPersianCalendarUtil.fromEpochMillis(epochMs)
        return "%04d/%02d/%02d".format(md.year, md.month, md.day)
    }

    /**
     * Kind 0 puts the Arabic percent sign before the rounded value, so 12.6 gives ٪13.
     */
    private fun formatDiscountValue(kind: Int, value: Double): String =
        if (kind == 0) "\u066A" + Math.round(value) else formatAmount(value)

    private fun formatAmount(amount: Double?): String {
        if (amount == null) return ""
        // Rounds to a whole number with locale grouping, so 1234567.4 gives 1,234,567 in an
        // English locale.
        return "%,d".format(Math.round(amount))
    }
}
