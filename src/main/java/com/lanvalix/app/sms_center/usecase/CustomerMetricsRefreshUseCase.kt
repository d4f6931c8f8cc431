/*
 * Rebuilds per-customer purchase metrics from factor headers. One grouped query in
 * aggregatePurchasesByCustomer feeds both entry points: dryRun only counts the groups, while
 * execute upserts one metrics row per group inside a single transaction. Each entry point opens
 * its own database handle and closes it in a finally block. Failures become a WorkerRunResult
 * instead of being thrown, and execute also flags lock or busy errors.
 */
package com.lanvalix.app.sms_center.usecase

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseLockedException
import android.database.sqlite.SQLiteException
import android.util.Log

import com.lanvalix.app.sms_center.data.AppSqliteHelper

/**
 * Aggregates `factor_header_table` per customer and upserts `customer_metrics_table` rows.
 */
class CustomerMetricsRefreshUseCase {

    private val tag = "CustomerMetricsRefreshUseCase"

    /**
     * Reads the aggregate only and writes nothing; recordsProcessed is the number of customer groups
     * that execute would upsert.
     */
    suspend fun dryRun(context: Context): WorkerRunResult {
        // An open failure returns early, so the finally below never sees an unopened handle.
        val db = try {
            AppSqliteHelper.open(context)
        } catch (e: Exception) {
            return WorkerRunResult(false, 0, "DB open failed: ${e.message}", isDryRun = true)
        }
        return try {
            // The count matches what execute would write, because both paths skip the same
            // NULL-customer group.
            val agg = aggregatePurchasesByCustomer(db)
            WorkerRunResult(
                success = true,
                recordsProcessed = agg.size,
                message = "${agg.size} customer(s) would be upserted",
                isDryRun = true,
            )
        } catch (e: Exception) {
            WorkerRunResult(false, 0, e.message, isDryRun = true)
        } finally {
            if (db.isOpen) db.close()
        }
    }

    suspend fun execute(context: Context): WorkerRunResult {
        val db = try {
            AppSqliteHelper.open(context)
        } catch (e: Exception) {
            Log.e(tag, "DB open FAILED: ${e.javaClass.name}: ${e.message}", e)
            return WorkerRunResult(false, 0, "DB open failed: ${e.message}")
        }
        return try {
            val agg = aggregatePurchasesByCustomer(db)
            // Epoch seconds, not milliseconds: for example, 1700000123456 ms becomes 1700000123.
            val now = System.currentTimeMillis() / 1000L
            // All upserts commit together; an exception inside the loop skips
            // setTransactionSuccessful, so endTransaction rolls every row back.
            db.beginTransaction()
            var upserted = 0
            try {
                for (row in agg) {
                    val cv = ContentValues().apply {
                        put("customer_id", row.customerId)
                        put("last_purchase_date", row.lastPurchaseDate)
                        put("total_purchase_count", row.totalPurchaseCount)
                        put("total_purchase_amount", row.totalPurchaseAmount)
                        put("updated_at", now)
                    }
                    // With CONFLICT_REPLACE, a row that clashes on a unique key is deleted and
                    // re-inserted, so updated_at is always this run's timestamp.
                    val id = db.insertWithOnConflict(
                        "customer_metrics_table",
                        null,
                        cv,
                        SQLiteDatabase.CONFLICT_REPLACE,
                    )
                    // insertWithOnConflict returns -1 on failure, so upserted can be lower than
                    // agg.size. Rows that fail this way do not abort the transaction.
                    if (id != -1L) upserted++
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // recordsProcessed reports the group count even when some inserts returned -1; only
            // the message shows the real upsert count.
            WorkerRunResult(
                success = true,
                recordsProcessed = agg.size,
                message = "$upserted/${agg.size} row(s) upserted",
            )
        } catch (e: Exception) {
            // Lock/busy errors are reported separately so the caller can retry later
            val isBusy = e is SQLiteDatabaseLockedException ||
                (e is SQLiteException && (e.message?.contains("locked", true) == true ||
                    e.message?.contains("busy", true) == true))
            Log.e(tag, "doWork FAILED: ${e.javaClass.name}: ${e.message}", e)
            // The busy flag goes in the last positional argument, and the exception class name
            // serves as the message.
            WorkerRunResult(false, 0, e.javaClass.simpleName, false, isBusy)
        } finally {
            if (db.isOpen) db.close()
        }
    }

    /**
     * One SQL pass — aggregates factor headers per `customer_id`.
     */
    private fun aggregatePurchasesByCustomer(db: SQLiteDatabase): List<CustomerPurchaseAggregate> {
        val sql = """
            SELECT customer_id, MAX(date), COUNT(*), COALESCE(SUM(subtotal), 0)
            FROM factor_header_table
            GROUP BY customer_id
        """.trimIndent()
        val out = mutableListOf<CustomerPurchaseAggregate>()
        db.rawQuery(sql, null).use { cursor ->
            while (cursor.moveToNext()) {
                // GROUP BY puts every NULL customer_id into a single group, and that group is
                // dropped here.
                if (cursor.isNull(0)) continue
                out.add(
                    CustomerPurchaseAggregate(
                        customerId = cursor.getInt(0),
                        lastPurchaseDate = cursor.getLong(1),
                        totalPurchaseCount = cursor.getInt(2),
                        totalPurchaseAmount = cursor.getDouble(3),
                    ),
                )
            }
        }
        return out
    }
}

/**
 * Internal aggregation row before merging into `customer_metrics_table`.
 */
private data class CustomerPurchaseAggregate(
    val customerId: Int,
    val lastPurchaseDate: Long,
    val totalPurchaseCount: Int,
    val totalPurchaseAmount: Double,
)
