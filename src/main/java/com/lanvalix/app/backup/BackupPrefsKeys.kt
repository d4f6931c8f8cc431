/*
 * Holds the preference keys and the file name shared with Dart's shared_preferences storage. Each
 * key is the Dart key with the prefix added, so native reads see what Dart writes.
 */
package com.lanvalix.app.backup

/**
 * SharedPreferences anahtarları.
 * Flutter'daki shared_preferences plugin'i tüm key'leri "flutter." önekiyle
 * saklar. Bu prefix değişirse tüm backup ayarları sessizce default'a döner.
 */
object BackupPrefsKeys {
    private const val PREFIX = "flutter."

    const val ENABLED = PREFIX + "backup_enabled"
    const val SCHEDULE_HOUR = PREFIX + "backup_schedule_hour"
    const val SCHEDULE_MINUTE = PREFIX + "backup_schedule_minute"
    const val LAST_CHECKED_AT = PREFIX + "backup_last_checked_at"
    const val DESTINATION_URI = PREFIX + "backup_destination_uri"
    const val DESTINATION_DISPLAY_NAME = PREFIX + "backup_destination_display_name"
    const val LAST_STATUS = PREFIX + "backup_last_status"
    const val LAST_ERROR_MESSAGE = PREFIX + "backup_last_error_message"
    const val LAST_SUCCESS_AT = PREFIX + "backup_last_success_at"
    const val LAST_DB_SHA256 = PREFIX + "backup_last_db_sha256"
    const val RETENTION_COUNT = PREFIX + "backup_retention_count"
    const val CHARGING_ONLY = PREFIX + "backup_charging_only"
    const val IS_APP_IN_FOREGROUND = PREFIX + "is_app_in_foreground"

    /**
     * This must match the file the Dart plugin writes. With another name every contains() check
     * fails and each reader returns its default.
     */
    const val PREFS_FILE_NAME = "FlutterSharedPreferences"
}
