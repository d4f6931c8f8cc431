package com.lanvalix.app.backup

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import com.lanvalix.app.Host
import documentsprovider.LocalFolderDocumentsProvider
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File

/**
 * Robolectric's ContentResolver asks a provider through the older query form, which
 * DocumentsProvider refuses; this answers it through the form that the system uses.
 */
@Implements(DocumentsProvider::class)
class ShadowDocumentsProvider {
    /**
     * Robolectric injects the provider being queried.
     */
    @RealObject lateinit var provider: DocumentsProvider

    /**
     * Selection and sortOrder are dropped, since the Bundle form gets none of them here.
     */
    @Implementation
    fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        provider.query(uri, projection, null as Bundle?, null)
}

/** The folder the user picks and the settings the Dart side writes. */
object BackupFixtures {
    /**
     * shared_preferences keeps Dart's values in this file under the flutter. prefix, so the native
     * side reads what Dart wrote.
     */
    val prefs: SharedPreferences get() = Host.context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /** Registers the documents provider and takes the persisted grant, as the picker's caller does; returns the picked folder. */
    fun pickFolder(grant: Boolean = true): File {
        // MANAGE_DOCUMENTS is the permission a DocumentsProvider must require. grantUriPermissions
        // lets the persistable grant be taken.
        val provider = Robolectric.buildContentProvider(LocalFolderDocumentsProvider::class.java).create(ProviderInfo().apply {
            authority = LocalFolderDocumentsProvider.AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        }).get()
        // The tree URI of the provider's root, the form the folder picker returns.
        val tree = DocumentsContract.buildTreeDocumentUri(LocalFolderDocumentsProvider.AUTHORITY, LocalFolderDocumentsProvider.ROOT_ID)
        // With grant = false the URI is stored with no permission, for the worker's grant gate.
        if (grant) {
            Host.context.contentResolver.takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        // Stored whether or not the grant was taken, so the destination exists in both cases.
        prefs.edit().putString("flutter.backup_destination_uri", tree.toString()).apply()
        return provider.root
    }

    /**
     * charging_only is false, so work runs without a charger. Values are Longs, as
     * shared_preferences stores Dart ints.
     */
    fun enable(hour: Long = 3, minute: Long = 0, retention: Long = 5) = prefs.edit()
        .putBoolean("flutter.backup_enabled", true)
        .putBoolean("flutter.backup_charging_only", false)
        .putLong("flutter.backup_schedule_hour", hour)
        .putLong("flutter.backup_schedule_minute", minute)
        .putLong("flutter.backup_retention_count", retention)
        .apply()

    /** The backups in the picked folder: each folder's name and the files inside it. */
    fun backups(root: File) = root.listFiles()!!.sortedBy { it.name }
        .associate { it.name to (it.listFiles()?.map(File::getName)?.sorted() ?: emptyList()) }

    /**
     * root is not read; the URI comes from the stored destination.
     */
    fun uri(root: File): Uri = Uri.parse(prefs.getString("flutter.backup_destination_uri", null))
}
