/*
 * Stores app error logs and background-worker run status in a local SQLite database and reads them
 * back as ErrorLogEntry and WorkerStatusEntry lists. init must run before anything else; until it
 * has created the helper, writes are skipped and queries return empty lists. Inserts, filtered
 * queries and cleanup all work on error_logs, with cleanup enforcing an age limit and a row cap,
 * while the worker-status methods keep one row per worker name. Exceptions are logged and
 * swallowed, so callers get no exception from these methods.
 */
package com.lanvalix.app.logging

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

object LogsDatabase {
    private const val TAG = "LogsDatabase"
    private const val DB_NAME = "logs.db"
    private const val DB_VERSION = 2

    private const val TABLE = "error_logs"
    private const val WORKER_STATUS_TABLE = "worker_status"

    /**
     * Fourteen days in milliseconds: 1000 × 60 × 60 × 24 × 14 = 1,209,600,000.
     */
    private const val RETENTION_MAX_AGE_MS = 1000L * 60L * 60L * 24L * 14L
    private const val RETENTION_MAX_ROWS = 5000
    /**
     * Compared with the row count taken before trimming, so 6,001 rows are both cut to 5,000 and
     * vacuumed.
     */
    private const val RETENTION_INCREMENTAL_VACUUM_THRESHOLD = 6000

    /**
     * Volatile so threads reading helper outside the synchronized init see the assigned instance.
     */
    @Volatile
    private var helper: Helper? = null

    /**
     * A second call returns at once. Touching writableDatabase creates or upgrades the file now
     * rather than on the first write. If that open throws, helper is already assigned, so later
     * calls open the database again through it.
     */
    @Synchronized
    fun init(context: Context) {
        if (helper != null) return
        try {
            val appContext = context.applicationContext
            helper = Helper(appContext)
            helper?.writableDatabase
        } catch (e: Exception) {
            Log.e(TAG, "init failed: ${e.message}", e)
        }
    }

    /**
     * The entry's id is not put, so SQLite assigns one from the AUTOINCREMENT key; isSynced is
     * stored as 1 or 0.
     */
    fun insertError(entry: ErrorLogEntry) {
        try {
            val db = helper?.writableDatabase ?: return
            val values = ContentValues().apply {
                put("created_at", entry.createdAt)
                put("module", entry.module)
                put("feature", entry.feature)
                put("source", entry.source)
                put("message", entry.message)
                put("exception", entry.exception)
                put("stack_trace", entry.stackTrace)
                put("metadata", entry.metadata)
                put("is_synced", if (entry.isSynced) 1 else 0)
            }
            db.insert(TABLE, null, values)
        } catch (e: Exception) {
            Log.e(TAG, "insertError failed: ${e.message}", e)
        }
    }

    /**
     * Each non-null bound and each non-blank module or feature adds one clause, joined with AND.
     * Example: fromMs = 1000, module = "net" gives "created_at >= ? AND module = ?" with args
     * ["1000", "net"]. Rows come newest first, at most limit of them; sanitizing runs after the
     * try, on the result list.
     */
    fun queryLogs(
        fromMs: Long?,
        toMs: Long?,
        module: String?,
        feature: String?,
        limit: Int = 200,
        sanitize: Boolean = false
    ): List<ErrorLogEntry> {
        return try {
            val db = helper?.readableDatabase ?: return emptyList()
            val where = mutableListOf<String>()
            val args = mutableListOf<String>()

            fromMs?.let {
                where.add("created_at >= ?")
                args.add(it.toString())
            }
            toMs?.let {
                where.add("created_at <= ?")
                args.add(it.toString())
            }
            if (!module.isNullOrBlank()) {
                where.add("module = ?")
                args.add(module)
            }
            if (!feature.isNullOrBlank()) {
                where.add("feature = ?")
                args.add(feature)
            }

            // A null selection means no WHERE clause, so every row matches and the empty args
            // array binds nothing.
            val sql = if (where.isEmpty()) null else where.joinToString(" AND ")
            val cursor = db.query(
                TABLE,
                null,
                sql,
                args.toTypedArray(),
                null,
                null,
                "created_at DESC",
                limit.toString()
            )
            cursor.use { readAll(it) }
        } catch (e: Exception) {
            Log.e(TAG, "queryLogs failed: ${e.message}", e)
            emptyList()
        }.map { if (sanitize) ErrorLogSanitizer.sanitize(it) else it }
    }

    /**
     * One placeholder per id: [5, 9] gives "id IN (?,?)" with args ["5", "9"]. Unknown ids are
     * simply absent, duplicates match a row once, and no limit applies; an empty list returns
     * without a query.
     */
    fun queryLogsByIds(ids: List<Long>, sanitize: Boolean = false): List<ErrorLogEntry> {
        if (ids.isEmpty()) return emptyList()
        return try {
            val db = helper?.readableDatabase ?: return emptyList()
            val placeholders = ids.joinToString(",") { "?" }
            val args = ids.map { it.toString() }.toTypedArray()
            val cursor = db.query(
                TABLE,
                null,
                "id IN ($placeholders)",
                args,
                null,
                null,
                "created_at DESC",
                null
            )
            cursor.use { readAll(it) }
        } catch (e: Exception) {
            Log.e(TAG, "queryLogsByIds failed: ${e.message}", e)
            emptyList()
        }.map { if (sanitize) ErrorLogSanitizer.sanitize(it) else it }
    }

    /**
     * Order matters: purge by age, count what remains and cut to the cap, then reclaim pages.
     * Example: 5,300 rows left after the purge gives deleteCount 300, removing the 300 with the
     * smallest created_at.
     */
    fun cleanup() {
        try {
            val db = helper?.writableDatabase ?: return
            // Rows strictly older than the cutoff go; a row exactly at it stays.
            val cutoff = System.currentTimeMillis() - RETENTION_MAX_AGE_MS
            db.delete(TABLE, "created_at < ?", arrayOf(cutoff.toString()))

            val count = db.rawQuery("SELECT COUNT(*) FROM $TABLE", null).use {
                if (it.moveToFirst()) it.getLong(0) else 0L
            }
            if (count > RETENTION_MAX_ROWS) {
                val deleteCount = count - RETENTION_MAX_ROWS
                db.execSQL(
                    "DELETE FROM $TABLE WHERE id IN (SELECT id FROM $TABLE ORDER BY created_at ASC LIMIT $deleteCount)"
                )
            }

            if (count > RETENTION_INCREMENTAL_VACUUM_THRESHOLD) {
                // This has an effect only because onCreate sets auto_vacuum to INCREMENTAL. The
                // pragma frees one page per result row, so the cursor is stepped through them all.
                db.rawQuery("PRAGMA incremental_vacuum;", null).use { it.moveToFirst() }
            }
        } catch (e: Exception) {
            Log.e(TAG, "cleanup failed: ${e.message}", e)
        }
    }

    /**
     * Update-then-insert: an existing row only gets a new last_started_at, keeping run_count and
     * the last result, while a new worker starts at run_count 0. CONFLICT_IGNORE drops the insert
     * instead of throwing if the row appeared in between.
     */
    fun recordWorkerStart(workerName: String) {
        try {
            val db = helper?.writableDatabase ?: return
            val now = System.currentTimeMillis()
            val values = ContentValues().apply {
                put("last_started_at", now)
            }
            val updated = db.update(WORKER_STATUS_TABLE, values, "worker_name = ?", arrayOf(workerName))
            if (updated == 0) {
                val insert = ContentValues().apply {
                    put("worker_name", workerName)
                    put("last_started_at", now)
                    put("run_count", 0)
                }
                db.insertWithOnConflict(WORKER_STATUS_TABLE, null, insert, SQLiteDatabase.CONFLICT_IGNORE)
            }
        } catch (e: Exception) {
            Log.e(TAG, "recordWorkerStart failed: ${e.message}", e)
        }
    }

    /**
     * One statement stamps the finish and bumps run_count, so run_count counts finishes, not
     * starts. Without a row from recordWorkerStart the UPDATE matches nothing.
     */
    fun recordWorkerFinish(workerName: String, result: String) {
        try {
            val db = helper?.writableDatabase ?: return
            val now = System.currentTimeMillis()
            db.execSQL(
                "UPDATE $WORKER_STATUS_TABLE SET last_finished_at = ?, last_result = ?, run_count = run_count + 1 WHERE worker_name = ?",
                arrayOf(now, result, workerName)
            )
        } catch (e: Exception) {
            Log.e(TAG, "recordWorkerFinish failed: ${e.message}", e)
        }
    }

    /**
     * One entry per worker, sorted by name; columns never set stay null rather than becoming zero.
     */
    fun queryWorkerStatuses(): List<WorkerStatusEntry> {
        return try {
            val db = helper?.readableDatabase ?: return emptyList()
            val cursor = db.query(
                WORKER_STATUS_TABLE,
                null,
                null,
                null,
                null,
                null,
                "worker_name ASC"
            )
            cursor.use {
                val list = mutableListOf<WorkerStatusEntry>()
                val workerIndex = it.getColumnIndexOrThrow("worker_name")
                val startedIndex = it.getColumnIndexOrThrow("last_started_at")
                val finishedIndex = it.getColumnIndexOrThrow("last_finished_at")
                val resultIndex = it.getColumnIndexOrThrow("last_result")
                val runIndex = it.getColumnIndexOrThrow("run_count")
                while (it.moveToNext()) {
                    list.add(
                        WorkerStatusEntry(
                            workerName = it.getString(workerIndex) ?: "",
                            lastStartedAt = if (it.isNull(startedIndex)) null else it.getLong(startedIndex),
                            lastFinishedAt = if (it.isNull(finishedIndex)) null else it.getLong(finishedIndex),
                            lastResult = if (it.isNull(resultIndex)) null else it.getString(resultIndex),
                            runCount = it.getInt(runIndex)
                        )
                    )
                }
                list
            }
        } catch (e: Exception) {
            Log.e(TAG, "queryWorkerStatuses failed: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Column indexes are resolved once; a missing column throws IllegalArgumentException, which
     * the caller's catch turns into an empty list. Null text in required columns becomes an empty
     * string while optional columns keep null. Callers close the cursor through use.
     */
    private fun readAll(cursor: Cursor): List<ErrorLogEntry> {
        val list = mutableListOf<ErrorLogEntry>()
        val idIndex = cursor.getColumnIndexOrThrow("id")
        val createdIndex = cursor.getColumnIndexOrThrow("created_at")
        val moduleIndex = cursor.getColumnIndexOrThrow("module")
        val featureIndex = cursor.getColumnIndexOrThrow("feature")
        val sourceIndex = cursor.getColumnIndexOrThrow("source")
        val messageIndex = cursor.getColumnIndexOrThrow("message")
        val exceptionIndex = cursor.getColumnIndexOrThrow("exception")
        val stackIndex = cursor.getColumnIndexOrThrow("stack_trace")
        val metaIndex = cursor.getColumnIndexOrThrow("metadata")
        val syncedIndex = cursor.getColumnIndexOrThrow("is_synced")

        while (cursor.moveToNext()) {
            list.add(
                ErrorLogEntry(
                    id = cursor.getLong(idIndex),
                    createdAt = cursor.getLong(createdIndex),
                    module = cursor.getString(moduleIndex) ?: "",
                    feature = cursor.getString(featureIndex) ?: "",
                    source = cursor.getString(sourceIndex) ?: "",
                    message = cursor.getString(messageIndex) ?: "",
                    exception = if (cursor.isNull(exceptionIndex)) null else cursor.getString(exceptionIndex),
                    stackTrace = if (cursor.isNull(stackIndex)) null else cursor.getString(stackIndex),
                    metadata = if (cursor.isNull(metaIndex)) null else cursor.getString(metaIndex),
                    isSynced = cursor.getInt(syncedIndex) != 0
                )
            )
        }
        return list
    }

    private class Helper(context: Context) : SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {
        /**
         * onConfigure runs before onCreate, onUpgrade and onOpen, so write-ahead logging is on for
         * every connection and readers can proceed during a write.
         */
        override fun onConfigure(db: SQLiteDatabase) {
            super.onConfigure(db)
            db.enableWriteAheadLogging()
        }

        override fun onCreate(db: SQLiteDatabase) {
            // auto_vacuum can only be switched this way before the first table exists, so it comes
            // first; cleanup's incremental_vacuum depends on it.
            db.execSQL("PRAGMA auto_vacuum = INCREMENTAL;")
            db.execSQL(
                """
                CREATE TABLE error_logs (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    created_at INTEGER NOT NULL,
                    module TEXT NOT NULL,
                    feature TEXT NOT NULL,
                    source TEXT NOT NULL,
                    message TEXT NOT NULL,
                    exception TEXT,
                    stack_trace TEXT,
                    metadata TEXT,
                    is_synced INTEGER NOT NULL DEFAULT 0
                )
                """.trimIndent()
            )
            // Serves the time-range filters, the newest-first ordering and both cleanup deletes.
            db.execSQL("CREATE INDEX idx_error_logs_created_at ON error_logs(created_at)")
            createWorkerStatusTable(db)
            // Makes a locked database wait up to 5,000 ms before failing; onOpen sets it again
            // since the setting belongs to the connection.
            db.rawQuery("PRAGMA busy_timeout = 5000;", null).close()
        }

        override fun onOpen(db: SQLiteDatabase) {
            super.onOpen(db)
            db.rawQuery("PRAGMA busy_timeout = 5000;", null).close()
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Upgrading from below version 2 adds worker_status and leaves error_logs untouched.
            if (oldVersion < 2) {
                createWorkerStatusTable(db)
            }
        }

        /**
         * IF NOT EXISTS lets onCreate and onUpgrade both call this when the table may already
         * exist; worker_name as primary key keeps one row per worker.
         */
        private fun createWorkerStatusTable(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS worker_status (
                    worker_name TEXT PRIMARY KEY,
                    last_started_at INTEGER,
                    last_finished_at INTEGER,
                    last_result TEXT,
                    run_count INTEGER NOT NULL DEFAULT 0
                )
                """.trimIndent()
            )
        }
    }
}
