/*
 * Builds customer-club fixture rows with raw SQL on a database the caller has opened, and returns
 * each new row id so tests can link campaigns, customers, invoices and lots. campaign() chains
 * insert() calls on the new campaign id. bornToday() and todayAt() give epoch seconds for the
 * date-driven rules. scheduleAndFire() drives an alarm from the channel call to its receiver.
 * snapshot() captures every table so a run can be compared before and after.
 */
package com.lanvalix.app.sms_center

import android.app.AlarmManager
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.icu.util.Calendar
import android.icu.util.ULocale
import com.lanvalix.app.Host
import com.lanvalix.app.MainActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Customer-club rows as the Flutter side writes them. */
object CampaignFixtures {
    const val TEMPLATE = "{CustomerName} {DiscountCode} {DiscountValue} {ExpireDate} {BusinessName}"
    /**
     * Seconds in a day. Every time value these fixtures write is in epoch seconds, so offsets are
     * written as n * DAY.
     */
    const val DAY = 86_400L
    /**
     * A getter, so each read takes a fresh clock value rather than one fixed when the object
     * loads.
     */
    val nowSec get() = System.currentTimeMillis() / 1000

    fun insert(db: SQLiteDatabase, sql: String, vararg args: Any?): Long {
        db.execSQL(sql, args)
        // last_insert_rowid() is per connection, so this must run on the same db right after
        // execSQL to read the id of the row just written.
        return Host.rows(db, "SELECT last_insert_rowid()")[0][0] as Long
    }

    /** An active campaign with its rule, a 15% seven-day discount and [template], each optional. */
    fun campaign(
        db: SQLiteDatabase, type: Int, ruleType: Int? = null, rule: String? = null,
        discount: Boolean = true, template: String? = TEMPLATE,
    ): Long {
        // Every campaign is written with status 1. A null rule, a null template or discount =
        // false leaves that row out, so the tests can check that incomplete campaigns are skipped.
        val id = insert(db, "INSERT INTO customer_club_campaign_table (type, status) VALUES (?, 1)", type)
        if (rule != null) insert(db, "INSERT INTO campaign_rule_table (campaign_id, rule_type, params_json) VALUES (?, ?, ?)", id, ruleType, rule)
        // Discount kind 0, value 15, valid seven days, with a maximum discount of 500000 and a
        // minimum purchase of 1000000.
        if (discount) insert(db, "INSERT INTO customer_club_discount_table (campaign_id, discount_kind, value, validity_days, maximum_discount_amount, minimum_purchase_amount) VALUES (?, 0, 15, 7, 500000, 1000000)", id)
        if (template != null) insert(db, "INSERT INTO campaign_message_table (campaign_id, message_template) VALUES (?, ?)", id, template)
        return id
    }

    fun customer(db: SQLiteDatabase, first: String, last: String?, mobile: String?, birthDate: Long? = null) =
        insert(db, "INSERT INTO customer_table (first_name, last_name, mobile_phone, birth_date) VALUES (?, ?, ?, ?)", first, last, mobile, birthDate)

    fun invoice(db: SQLiteDatabase, customerId: Long?, dateSec: Long, subtotal: Double) =
        insert(db, "INSERT INTO factor_header_table (customer_id, date, subtotal) VALUES (?, ?, ?)", customerId, dateSec, subtotal)

    /** A birth date 33 Persian years back on today's Persian month and day. */
    fun bornToday(): Long = Calendar.getInstance(ULocale("fa_IR@calendar=persian"))
        .apply { add(Calendar.YEAR, -33) }.timeInMillis / 1000

    /**
     * Keeps today's date and the current milliseconds in the default zone. It replaces only hour,
     * minute and second, then divides down to epoch seconds.
     */
    fun todayAt(hour: Int, minute: Int, second: Int): Long = java.util.Calendar.getInstance().apply {
        set(java.util.Calendar.HOUR_OF_DAY, hour); set(java.util.Calendar.MINUTE, minute); set(java.util.Calendar.SECOND, second)
    }.timeInMillis / 1000

    /** Schedules the alarm through the channel and fires it as AlarmManager would. */
    fun scheduleAndFire(activity: MainActivity, method: String, receiver: Class<*>) {
        // The channel call must come first so the alarm exists. single() then fails the test if no
        // alarm, or more than one, targets receiver.
        Host.call(activity, "sms_scheduler_channel", method)
        val alarms = shadowOf(Host.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.component!!.className == receiver.name }
            .operation!!.send()
        // Runs the broadcast that send() posted, so the receiver has done its work before the
        // caller waits on the worker.
        ShadowLooper.idleMainLooper()
    }

    /** Every table's rows, to see that a run wrote nothing. */
    fun snapshot(db: SQLiteDatabase) = Host.rows(db, "SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name")
        .map { it[0] as String }.associateWith { Host.rows(db, "SELECT * FROM $it") }
}
