package com.lanvalix.app.backup

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.IOException

// Thin wrapper around Android's Storage Access Framework for DB backup output.
//
// Backups are written under a tree URI as `baran_backup_yyyyMMdd_HHmmss.sqlite`
// files; `listBackupEntries` + `deleteFile` support retention cleanup.
// `hasPersistedWritePermission` checks whether a persisted write grant exists
// for the tree URI.
object SafRawHelper {

    // ─── Naming ──────────────────────────────────────────────────────

    // `baran_backup_yyyyMMdd_HHmmss` base with either a `.sqlite` or a
    // `.meta.json` extension.
    private val BACKUP_FILE_PATTERN =
        Regex("^baran_backup_\\d{8}_\\d{6}(\\.sqlite|\\.meta\\.json)$")

    fun isBackupFileName(name: String): Boolean =
        BACKUP_FILE_PATTERN.matches(name)

    private val BACKUP_FOLDER_PATTERN =
        Regex("^baran_backup_\\d{8}_\\d{6}$")

    fun isBackupFolderName(name: String): Boolean =
        BACKUP_FOLDER_PATTERN.matches(name)

    /**
     * The extension is optional, so this accepts both file and folder names. The greedy prefix
     * takes the last eight-and-six digit group, e.g. a name ending `_12345678_123456.meta.json`
     * yields `12345678_123456`.
     */
    private val TIMESTAMP_PATTERN =
        Regex(""".*_(\d{8}_\d{6})(?:\.sqlite|\.meta\.json)?$""")

    // Returns the `yyyyMMdd_HHmmss` part of a backup name, or null if absent.
    fun extractTimestamp(name: String): String? =
        TIMESTAMP_PATTERN.matchEntire(name)?.groupValues?.get(1)

    // Strip the `.sqlite` extension to get the folder name.
    fun folderNameFor(backupFileName: String): String =
        backupFileName.removeSuffix(".sqlite")

    // ─── Permissions ─────────────────────────────────────────────────

    // True when `treeUri` matches a persisted grant that also includes
    // write permission. Uses `startsWith` because SAF document URIs may
    // include trailing path components beyond the tree root.
    fun hasPersistedWritePermission(context: Context, treeUri: String): Boolean {
        // Any failure reading grants is logged and reported as no permission, so callers never see
        // the exception.
        return try {
            val grants = context.contentResolver.persistedUriPermissions
            grants.any { perm ->
                perm.isWritePermission && treeUri.startsWith(perm.uri.toString())
            }
        } catch (e: Exception) {
            BackupLog.e(
                "SafRawHelper.hasPersistedWritePermission failed",
                e,
            )
            false
        }
    }

    // ─── Write ───────────────────────────────────────────────────────

    // Return the directory `name` directly under `treeUri`, creating it if it
    // does not exist as a directory. Throws `IllegalStateException` on
    // underlying SAF errors.
    fun ensureSubfolder(context: Context, treeUri: String, name: String): DocumentFile {
        val root = DocumentFile.fromTreeUri(context, Uri.parse(treeUri))
            ?: throw IllegalStateException("DocumentFile.fromTreeUri returned null for $treeUri")
        // An entry with this name that is not a directory is not reused; a new directory is
        // requested next to it.
        val existing = root.findFile(name)
        if (existing != null && existing.isDirectory) {
            return existing
        }
        return root.createDirectory(name)
            ?: throw IllegalStateException("createDirectory failed for $name in $treeUri")
    }

    // Copy `sourceFile`'s bytes into `dir/fileName`, replacing any existing
    // file with the same name. Throws on failure.
    @Throws(IOException::class)
    fun writeFile(
        context: Context,
        dir: DocumentFile,
        sourceFile: File,
        fileName: String,
        mimeType: String,
    ) {
        // The old entry is deleted before creating a new one, so only one file with this name is
        // kept. The result of the delete is not checked.
        dir.findFile(fileName)?.delete()
        val target = dir.createFile(mimeType, fileName)
            ?: throw IllegalStateException("createFile failed for $fileName in ${dir.uri}")
        val outputStream = context.contentResolver.openOutputStream(target.uri)
            ?: throw IllegalStateException("openOutputStream returned null for ${target.uri}")
        // `use` closes both streams even when the copy throws. The output is closed last, after
        // the input.
        outputStream.use { out ->
            sourceFile.inputStream().use { input -> input.copyTo(out) }
        }
    }

    // ─── List + Delete ───────────────────────────────────────────────

    // Entries that look like backups (files matching the file pattern or
    // directories matching the folder pattern). Empty list when the tree URI
    // cannot be resolved.
    fun listBackupEntries(context: Context, treeUri: String): List<DocumentFile> {
        val root = DocumentFile.fromTreeUri(context, Uri.parse(treeUri)) ?: return emptyList()
        return root.listFiles()
            .filter { entry ->
                val name = entry.name ?: return@filter false
                // Directories are only tested against the folder pattern, so a directory named
                // like a `.sqlite` file is skipped.
                if (entry.isDirectory) isBackupFolderName(name)
                else entry.isFile && isBackupFileName(name)
            }
    }

    // Delete a DocumentFile and swallow any error except logging it.
    fun deleteFile(doc: DocumentFile) {
        // Errors are logged rather than rethrown, so a cleanup loop keeps going over the remaining
        // entries. A `false` return from `delete` is not logged.
        try {
            doc.delete()
        } catch (e: Exception) {
            BackupLog.e(
                "SafRawHelper.deleteFile failed for ${doc.uri}",
                e,
            )
        }
    }
}
