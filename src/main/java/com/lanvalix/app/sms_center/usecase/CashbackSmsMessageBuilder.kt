/*
 * Fills a cashback SMS template with the customer's name, amount, balance, expiry date and
 * business name. Amounts are grouped by thousands, and the expiry, given in epoch seconds, is
 * shown as a Persian-calendar date.
 */
package com.lanvalix.app.sms_center.usecase

import android.icu.util.Calendar
import android.icu.util.ULocale

/**
 * Fills the cashback SMS template placeholders with the customer's data.
 */
object CashbackSmsMessageBuilder {

    fun build(
        template: String,
        customerName: String,
        amount: Long,
        balance: Long,
        expireDateSec: Long,
        businessName: String?
    ): String {
        return template
            .replace("{CustomerName}", customerName)
            .replace("{Amount}", "%,d".format(amount))
            .replace("{Balance}", "%,d".format(balance))
            .replace("{ExpireDate}", formatJalaliDate(expireDateSec * 1000))
            .replace("{BusinessName}", businessName ?: "")
    }

    private fun formatJalaliDate(epochMs: Long): String {
        val cal = Calendar.getInstance(
            ULocale("fa_IR@calendar=persian")
        )
        cal.timeInMillis = epochMs
        // ICU months are zero-based, so one is added, and the result is zero-padded, as in
        // 1403/02/05.
        return String.format(
            "%04d/%02d/%02d",
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH)
        )
    }
}
