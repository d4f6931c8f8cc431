package com.lanvalix.app.backup

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import androidx.documentfile.provider.DocumentFile
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.lanvalix.app.logging.LogsDatabase
import com.lanvalix.app.sms_center.data.AppSqliteHelper
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * WorkManager worker that backs up the app's SQLite database as a raw file:
 *  consistent snapshot copy under `BEGIN IMMEDIATE` -> `PRAGMA quick_check` on the copy
 *  -> SafRawHelper (SAF folder + raw .sqlite + .meta.json) -> retention pruning.
 *
 * Backup settings are read directly from Flutter's SharedPreferences file
 * (`FlutterSharedPreferences`, keys prefixed with `flutter.`) via [BackupPrefsReader].
 * [JSONObject] is only used to build the backup metadata JSON written to SAF
 * (see [buildMetadataJson]).
 */
class BackupWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        LogsDatabase.recordWorkerStart(WORK_NAME)
        val result = try {
            runBackup()
        } catch (e: Throwable) {
            // The finish is logged as "exception" before rethrowing, so every recorded start is
            // matched by a recorded finish.
            LogsDatabase.recordWorkerFinish(WORK_NAME, "exception")
            throw e
        }
        recordFinish(result)
        return result
    }

    private suspend fun runBackup(): Result {
        BackupLog.d("BackupWorker.doWork START (runAttemptCount=$runAttemptCount)")
        val prefs = applicationContext.getSharedPreferences(BackupPrefsKeys.PREFS_FILE_NAME, Context.MODE_PRIVATE)
        val backupEnabled = BackupPrefsReader.readBool(prefs, BackupPrefsKeys.ENABLED, false)
        val destinationUri = BackupPrefsReader.readStringOrNull(prefs, BackupPrefsKeys.DESTINATION_URI)
        val flagForegroundRaw = BackupPrefsReader.readBool(prefs, BackupPrefsKeys.IS_APP_IN_FOREGROUND, false)
        val retentionCount = BackupPrefsReader.readLong(prefs, BackupPrefsKeys.RETENTION_COUNT, 5L).toInt()
        val lastDbSha256 = BackupPrefsReader.readStringOrNull(prefs, BackupPrefsKeys.LAST_DB_SHA256)

        // --- Gate: destination & permission (checked via the persisted SAF grant itself) ---
        if (destinationUri == null) {
            BackupLog.w("EXIT gate=destination reason='destinationUri not set (never picked)'")
            // Failure, not retry: without a destination or a persisted grant, no later attempt can
            // succeed until the setting changes.
            return Result.failure()
        }
        if (!SafRawHelper.hasPersistedWritePermission(applicationContext, destinationUri)) {
            BackupLog.w("EXIT gate=destination reason='persisted write permission missing/revoked' uri=$destinationUri")
            return Result.failure()
        }

        // --- Gate: enabled (defensive re-check; settings may have changed since the work
        //     was enqueued) ---
        if (!backupEnabled) {
            BackupLog.w("EXIT gate=enabled reason='backup_enabled=false (defensive re-check)'")
            // Success, so a disabled backup is not retried.
            return Result.success()
        }

        // --- Gate: foreground ---
        // The prefs flag alone is not trusted: if it says "foreground" but the process is not
        // actually foreground (app died while resumed), the flag is stale and is ignored.
        val processInForeground = isProcessInForeground()
        // A true flag with a non-foreground process only logs; the run goes on as if the flag were
        // false.
        if (flagForegroundRaw && !processInForeground) {
            BackupLog.w(
                "gate=foreground: prefs flag is true but process is NOT foreground -> " +
                    "stale flag (process died while resumed), ignoring",
            )
        }
        // Retry rather than success, so WorkManager runs the work again later once the app has
        // left the foreground.
        if (flagForegroundRaw && processInForeground) {
            BackupLog.w(
                "EXIT gate=foreground reason='app is in foreground -> deferring (dual-SQLite-library " +
                    "corruption risk)' -> Result.retry()",
            )
            return Result.retry()
        }

        if (isStopped) return abortStopped("after early gates")

        // --- Resolve source DB in the app's databases/ directory ---
        val dbFile = File(applicationContext.filesDir.parent, "databases/baran_database.sqlite")
        // The path is built from filesDir's parent because databases/ sits beside files/ in the
        // app data directory.
        if (!dbFile.exists()) {
            BackupLog.e("EXIT reason='database file does not exist at ${dbFile.absolutePath}'")
            return Result.retry()
        }

        // --- Gate: unchanged (file-level SHA-256 equality vs. the DB hash recorded at the last
        //     successful backup) ---
        val currentDbHash = sha256OfFile(dbFile)
        BackupLog.d("hash check: currentDbHash=$currentDbHash lastDbSha256=${lastDbSha256 ?: "null"}")
        if (lastDbSha256 != null && lastDbSha256 == currentDbHash) {
            BackupLog.d("EXIT gate=unchanged reason='db hash matches last successful backup'")
            recordRun(prefs, "unchanged")
            return Result.success()
        }

        if (isStopped) return abortStopped("before snapshot")

        // --- Consistent binary snapshot ---
        // `BEGIN IMMEDIATE` (busy_timeout is already set by `AppSqliteHelper`) acquires a RESERVED
        // lock so no other writer can start a write transaction during the raw copy below; the
        // transaction is rolled back once the copy is done.
        val tmpFile = File(applicationContext.cacheDir, "backup_tmp_${System.currentTimeMillis()}.sqlite")
        var snapshotDb: SQLiteDatabase? = null
        var snapshotStopped = false
        try {
            snapshotDb = AppSqliteHelper.open(applicationContext)
            BackupLog.d("step=open_db success (busy_timeout already set by AppSqliteHelper)")
            snapshotDb.execSQL("BEGIN IMMEDIATE;")
            BackupLog.d("step=begin_immediate success (RESERVED lock acquired)")

            // Chunked raw byte copy that checks isStopped between chunks, so an external
            // cancellation (e.g. cancelAllWorkForRestore) is honoured mid-copy; the source
            // database stays locked by BEGIN IMMEDIATE throughout.
            snapshotStopped = try {
                copyFileStoppable(dbFile, tmpFile)
            } finally {
                snapshotDb.execSQL("ROLLBACK;")
                BackupLog.d("step=rollback done (lock released)")
            }
        } catch (e: Exception) {
            BackupLog.e("step=snapshot FAILED", e)
            tmpFile.delete()
            return Result.retry()
        } finally {
            try {
                snapshotDb?.close()
            } catch (e: Exception) {
                BackupLog.e("step=close_db failed (non-fatal)", e)
            }
        }

        if (snapshotStopped) {
            tmpFile.delete()
            return abortStopped("mid raw-copy")
        }

        // --- quick_check on the tmp snapshot (NOT the live DB) ---
        try {
            // The check runs on the copy, so the live database is never opened read-only here and
            // a torn copy is caught before it reaches SAF.
            if (!runQuickCheck(tmpFile)) {
                BackupLog.e("step=quick_check FAILED on snapshot copy -> aborting, NOT writing to SAF")
                tmpFile.delete()
                // Failure, not retry: a snapshot that fails quick_check is not retried
                // automatically.
                return Result.failure()
            }
            BackupLog.d("step=quick_check ok")
        } catch (e: Exception) {
            BackupLog.e("step=quick_check EXCEPTION", e)
            tmpFile.delete()
            return Result.retry()
        }

        if (isStopped) {
            tmpFile.delete()
            return abortStopped("after quick_check, before SAF write")
        }

        val fileName = generateFileName()
        val folderName = SafRawHelper.folderNameFor(fileName)

        // --- Create subfolder + write the backup file ---
        val subfolder: DocumentFile
        try {
            subfolder = SafRawHelper.ensureSubfolder(applicationContext, destinationUri, folderName)
        } catch (e: Exception) {
            BackupLog.e("step=create_folder FAILED folder=$folderName", e)
            tmpFile.delete()
            return Result.retry()
        }
        try {
            SafRawHelper.writeFile(applicationContext, subfolder, tmpFile, fileName, "application/octet-stream")
            BackupLog.d("step=saf_write success folder=$folderName fileName=$fileName")
        } catch (e: Exception) {
            BackupLog.e("step=saf_write FAILED folder=$folderName fileName=$fileName", e)
            // Removes the subfolder made for this run, so a half-written backup is not left in the
            // destination.
            SafRawHelper.deleteFile(subfolder)
            tmpFile.delete()
            return Result.retry()
        }

        // --- Write the metadata sidecar JSON (best-effort, non-fatal) ---
        val sizeBytes = tmpFile.length()
        // This hash is of the snapshot copy, written into the metadata; the value saved to prefs
        // is the live-file hash from before the snapshot.
        val sha256AfterSuccess = sha256OfFile(tmpFile)
        // The temp copy is deleted on every path after the SAF write, including the retention and
        // metadata failures that follow.
        tmpFile.delete()

        writeMetadataBestEffort(subfolder, fileName, sizeBytes, sha256AfterSuccess)

        // --- Prune old versions (non-fatal) ---
        try {
            applyRetention(destinationUri, retentionCount)
            BackupLog.d("step=retention success")
        } catch (e: Exception) {
            BackupLog.e("step=retention FAILED (non-fatal)", e)
        }

        recordRun(prefs, "success", currentDbHash)
        BackupLog.d("BackupWorker.doWork RESULT=success fileName=$fileName")
        return Result.success()
    }

    private fun recordFinish(result: Result) {
        val status = when (result) {
            is Result.Success -> "success"
            is Result.Retry -> "retry"
            is Result.Failure -> "failure"
            else -> "unknown"
        }
        LogsDatabase.recordWorkerFinish(WORK_NAME, status)
    }

    /**
     * Chunked, [isStopped]-checked raw byte copy. Returns `true` if the copy was aborted
     * mid-way because the worker was externally stopped; `false` if it ran to completion.
     */
    private fun copyFileStoppable(src: File, dst: File): Boolean {
        var stopped = false
        FileInputStream(src).use { input ->
            FileOutputStream(dst).use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    // Stop is checked before each 64 KiB read, so cancellation takes effect within
                    // one chunk; the partial destination file is left for the caller to delete.
                    if (isStopped) {
                        stopped = true
                        break
                    }
                    val read = input.read(buffer)
                    if (read == -1) break
                    output.write(buffer, 0, read)
                }
            }
        }
        if (!stopped) {
            BackupLog.d("step=raw_copy success size=${dst.length()}")
        }
        return stopped
    }

    private fun abortStopped(where: String): Result {
        BackupLog.w(
            "EXIT gate=stopped reason='worker stopped externally " +
                "(isStopped=true) at \"$where\" -- cancelAllWorkForRestore (concurrent restore) or " +
                "replaced by a newer trigger (ExistingWorkPolicy.REPLACE)'",
        )
        // Failure so a stopped run is not retried on its own; a restore or a replacing trigger
        // owns the next step.
        return Result.failure()
    }

    // ActivityManager#getMyMemoryState reports this process's own importance bucket;
    // IMPORTANCE_FOREGROUND (100) or lower counts as foreground. Used to audit the
    // `is_app_in_foreground` prefs flag.
    private fun isProcessInForeground(): Boolean {
        val myMemoryState = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(myMemoryState)
        return myMemoryState.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    /** Opens the snapshot file read-only and runs `PRAGMA quick_check;`, returning true only if the
     *  first result row is "ok" (case-insensitive). */
    private fun runQuickCheck(file: File): Boolean {
        val db = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        try {
            db.rawQuery("PRAGMA quick_check;", null).use { cursor ->
                return cursor.moveToFirst() && cursor.getString(0).equals("ok", ignoreCase = true)
            }
        } finally {
            db.close()
        }
    }

    private fun writeMetadataBestEffort(
        subfolder: DocumentFile,
        fileName: String,
        sizeBytes: Long,
        sha256: String,
    ) {
        // Only the ".sqlite" part changes, so the sidecar shares the backup's timestamp and
        // retention groups it with that backup.
        val metadataFileName = fileName.replace(".sqlite", ".meta.json")
        // A temp file (rather than writing the JSON string directly) so SafRawHelper.writeFile,
        // which copies from a File, can be reused for the metadata as well.
        val metadataTmpFile = File(applicationContext.cacheDir, metadataFileName)
        try {
            metadataTmpFile.writeText(buildMetadataJson(sizeBytes, sha256))
            SafRawHelper.writeFile(applicationContext, subfolder, metadataTmpFile, metadataFileName, "application/json")
            BackupLog.d("step=meta_write success fileName=$metadataFileName")
        } catch (e: Exception) {
            // non-fatal — backup is already confirmed written at this point
            BackupLog.e("step=meta_write FAILED fileName=$metadataFileName (non-fatal)", e)
        } finally {
            metadataTmpFile.delete()
        }
    }

    private fun buildMetadataJson(sizeBytes: Long, sha256: String): String {
        val (appVersion, versionCode) = readAppVersion()
        val metadata = JSONObject()
        metadata.put("appVersion", "$appVersion+$versionCode")
        metadata.put("schemaVersion", readSchemaVersionFromDb())
        // Local time with no zone offset, in the same clock as the timestamp in the file name.
        metadata.put("createdAt", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(Date()))
        metadata.put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}")
        metadata.put("sizeBytes", sizeBytes)
        metadata.put("sha256", sha256)
        metadata.put("encrypted", false)
        return metadata.toString(2)
    }

    /**
     * Any failure falls back to "unknown" and 0, so the metadata write never fails because of
     * version lookup.
     */
    private fun readAppVersion(): Pair<String, Long> = try {
        @Suppress("DEPRECATION")
        val pkgInfo = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
        // longVersionCode exists only from API 28; older devices use the int versionCode.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pkgInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            pkgInfo.versionCode.toLong()
        }
        Pair(pkgInfo.versionName ?: "unknown", versionCode)
    } catch (e: Exception) {
        BackupLog.e("readAppVersion failed (non-fatal, metadata only)", e)
        Pair("unknown", 0L)
    }

    /**
     * Opens the live database again after the snapshot has been released, so the version reported
     * could differ from the copy if a migration ran in between. Returns 0 on failure.
     */
    private fun readSchemaVersionFromDb(): Int = try {
        val db = AppSqliteHelper.open(applicationContext)
        val version = db.version
        db.close()
        version
    } catch (e: Exception) {
        BackupLog.e("readSchemaVersionFromDb failed (non-fatal, metadata only)", e)
        0
    }

    private fun applyRetention(destinationUri: String, retentionCount: Int) {
        val files = SafRawHelper.listBackupEntries(applicationContext, destinationUri)
        val grouped = LinkedHashMap<String?, MutableList<DocumentFile>>()
        for (file in files) {
            // Entries are grouped by timestamp so a .sqlite file and its .meta.json sidecar count
            // as one version and are pruned together.
            val ts = SafRawHelper.extractTimestamp(file.name!!)
            grouped.getOrPut(ts) { mutableListOf() }.add(file)
        }
        // Entries without a recognizable timestamp are never pruned.
        val versions = grouped.filterKeys { it != null }
        // The stamp is yyyyMMdd_HHmmss, so string order equals time order; newest first means
        // drop(retentionCount) keeps the newest N. Example: 7 versions with a limit of 5 deletes
        // the 2 oldest. A limit of 0 or less deletes every stamped version.
        val sortedTimestamps = versions.keys.filterNotNull().sortedDescending()
        if (sortedTimestamps.size <= retentionCount) {
            BackupLog.d("retention: ${sortedTimestamps.size} version(s) <= limit=$retentionCount, nothing to delete")
            return
        }
        val timestampsToDelete = sortedTimestamps.drop(retentionCount)
        for (ts in timestampsToDelete) {
            versions[ts].orEmpty().forEach { SafRawHelper.deleteFile(it) }
        }
        BackupLog.d("retention: deleted ${timestampsToDelete.size} old version(s)")
    }

    /** `baran_backup_yyyyMMdd_HHmmss.sqlite`, stamped with the current local time. */
    private fun generateFileName(): String {
        val formatter = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
        return "baran_backup_${formatter.format(Date())}.sqlite"
    }

    private fun sha256OfFile(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = stream.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        // Lower-case hex, 64 characters, matching the format stored as backup_last_db_sha256 for
        // the equality check.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun recordRun(prefs: SharedPreferences, status: String, dbSha256AfterSuccess: String? = null) {
        val now = System.currentTimeMillis()
        val editor = prefs.edit()
            .putString(BackupPrefsKeys.LAST_STATUS, status)
            .putLong(BackupPrefsKeys.LAST_CHECKED_AT, now)
            .putString(BackupPrefsKeys.LAST_ERROR_MESSAGE, "")
        if (status == "success") {
            editor.putLong(BackupPrefsKeys.LAST_SUCCESS_AT, now)
            // The hash is stored only on success, so an "unchanged" run keeps the previous hash.
            if (dbSha256AfterSuccess != null) {
                editor.putString(BackupPrefsKeys.LAST_DB_SHA256, dbSha256AfterSuccess)
            }
        }
        // apply() writes asynchronously; the in-memory prefs update at once, and the write to disk
        // is not awaited before the worker returns.
        editor.apply()
        BackupLog.d("recordRun: status=$status at=$now")
    }

    companion object {
        const val WORK_NAME = "backup_worker"
    }
}
