/*
 * Reads the year, month and day in the Persian calendar through ICU, either for now or for a given
 * epoch-millisecond instant, in the default time zone.
 */
package com.lanvalix.app.sms_center.usecase

import android.icu.util.Calendar
import android.icu.util.ULocale

object LoyalPersianCalendarUtil {
    private val persianLocale = ULocale("fa_IR@calendar=persian")

    data class MonthDay(val year: Int, val month: Int, val day: Int)

    fun todayMonthDay(): MonthDay {
        val cal = Calendar.getInstance(persianLocale)
        return fromCalendar(cal)
    }

    fun fromEpochMillis(epochMillis: Long): MonthDay {
        val cal = Calendar.getInstance(persianLocale)
        cal.timeInMillis = epochMillis
        return fromCalendar(cal)
    }

    /**
     * ICU months are zero-based, so one is added to give 1 to 12.
     */
    private fun fromCalendar(cal: Calendar): MonthDay = MonthDay(
        year = cal[Calendar.YEAR],
        month = cal[Calendar.MONTH] + 1,
        day = cal[Calendar.DAY_OF_MONTH]
    )
}
