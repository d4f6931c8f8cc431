/*
 * Converts either the current moment or an epoch-millisecond instant into a Persian-calendar year,
 * month and day. Both entry points build a fresh ICU Calendar with the persian locale and share
 * one extraction step.
 */
package com.lanvalix.app.sms_center.usecase

import android.annotation.SuppressLint
import android.icu.util.Calendar
import android.icu.util.ULocale

/**
 * تاریخ شمسی با ICU.
 */
object InactivePersianCalendarUtil {
    private val persianLocale: ULocale =
        ULocale("fa_IR@calendar=persian")

    data class MonthDay(val year: Int, val month: Int, val day: Int)

    @SuppressLint("NewApi")
    fun todayMonthDay(): MonthDay {
        // The Calendar uses the device's default time zone, so the day can differ from UTC near
        // midnight.
        val cal = Calendar.getInstance(persianLocale)
        return fromCalendar(cal)
    }

    @SuppressLint("NewApi")
    fun fromEpochMillis(epochMillis: Long): MonthDay {
        val cal = Calendar.getInstance(persianLocale)
        // The instant is applied before reading any fields, so the fields reflect this time and
        // not the creation time.
        cal.timeInMillis = epochMillis
        return fromCalendar(cal)
    }

    private fun fromCalendar(cal: Calendar): MonthDay {
        return MonthDay(
            year = cal.get(Calendar.YEAR),          // شمسی
            month = cal.get(Calendar.MONTH) + 1,    // 1..12
            day = cal.get(Calendar.DAY_OF_MONTH),
        )
    }
}
