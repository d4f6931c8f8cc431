/*
 * Reads typed preference values and logs each outcome. A missing key returns the caller's default,
 * or null for strings. A value stored with the wrong type returns the default after logging the
 * ClassCastException. A successful read logs the value. Because contains() is checked first, the
 * default given to getLong or getBoolean is never what they return.
 */
package com.lanvalix.app.backup

import android.content.SharedPreferences

/**
 * Android tarafı SharedPreferences değerlerini Dart tarafındaki gibi düzgünce
 * okumayı sağlar — ClassCastException veya null'da sessizce default'a düşmek yerine
 * hem log hem de güvenli defaultla döner.
 */
object BackupPrefsReader {

    fun readLong(prefs: SharedPreferences, key: String, default: Long): Long {
        if (!prefs.contains(key)) {
            BackupLog.w("prefs['$key'] NOT SET -> default=$default")
            return default
        }
        return try {
            // getLong throws ClassCastException when the key holds another type, such as an Int or
            // a String, and the catch below turns that into the default.
            val value = prefs.getLong(key, default)
            BackupLog.d("prefs['$key'] = $value")
            value
        } catch (e: ClassCastException) {
            BackupLog.e("prefs['$key'] is not a Long (wrong write type on Dart side?) -> default=$default", e)
            default
        }
    }

    fun readBool(prefs: SharedPreferences, key: String, default: Boolean): Boolean {
        if (!prefs.contains(key)) {
            BackupLog.w("prefs['$key'] NOT SET -> default=$default")
            return default
        }
        return try {
            val value = prefs.getBoolean(key, default)
            BackupLog.d("prefs['$key'] = $value")
            value
        } catch (e: ClassCastException) {
            BackupLog.e("prefs['$key'] is not a Boolean -> default=$default", e)
            default
        }
    }

    fun readStringOrNull(prefs: SharedPreferences, key: String): String? {
        if (!prefs.contains(key)) {
            BackupLog.w("prefs['$key'] NOT SET -> null")
            return null
        }
        val value = prefs.getString(key, null)
        // An empty string counts as missing, so for example the catch-up check skips when the
        // destination is "".
        if (value.isNullOrEmpty()) {
            BackupLog.w("prefs['$key'] is null/empty")
            return null
        }
        BackupLog.d("prefs['$key'] = $value")
        return value
    }
}
