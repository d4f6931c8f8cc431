package com.lanvalix.app.sms_center.usecase

import android.icu.util.Calendar
import android.icu.util.ULocale

/**
 * تبدیل تاریخ به سال/ماه/روز تقویم شمسی با استفاده از تقویم پرشین ICU.
 */
object BirthdayPersianCalendarUtil {

    data class MonthDay(val year: Int, val month: Int, val day: Int)

    private val persianLocale = ULocale("fa_IR@calendar=persian")

    /**
     * Uses the device's default time zone, so the same instant can fall on different days in
     * different zones.
     */
    fun todayMonthDay(): MonthDay =
        fromCalendar(Calendar.getInstance(persianLocale))

    fun fromEpochMillis(epochMillis: Long): MonthDay {
        val cal = Calendar.getInstance(persianLocale).apply {
            timeInMillis = epochMillis
        }
        return fromCalendar(cal)
    }

    fun fromEpochSeconds(epochSeconds: Long): MonthDay =
        fromEpochMillis(epochSeconds * 1000L)

    /**
     * سال کبیسه است اگر اسفند آن سال ۳۰ روز داشته باشد.
     */
    fun isLeapYear(persianYear: Int): Boolean {
        val cal = Calendar.getInstance(persianLocale).apply {
            // Clear the current time so that only the year, month and day set below count.
            clear()
            set(Calendar.YEAR, persianYear)
            set(Calendar.MONTH, Calendar.DECEMBER) // ماه ۱۲ (اسفند)
            set(Calendar.DAY_OF_MONTH, 1)
        }
        // The twelfth month has 30 days in a leap year and 29 otherwise.
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH) == 30
    }

    private fun fromCalendar(cal: Calendar): MonthDay =
        MonthDay(
            year = cal.get(Calendar.YEAR),
            month = cal.get(Calendar.MONTH) + 1, // ICU ماه را ۰-مبنا می‌دهد
            day = cal.get(Calendar.DAY_OF_MONTH)
        )
}
