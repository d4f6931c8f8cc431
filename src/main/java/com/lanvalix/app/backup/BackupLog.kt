package com.lanvalix.app.backup

import android.util.Log

/**
 * Tek merkezi kanal: tüm backup ile ilgili loglar "BaranBackup" etiketiyle
 * logcat'e düşer. adb logcat -s BaranBackup yalnızca backup log akışını tutar.
 *
 * Hedef: alarm/worker tarafındaki sessiz davranışları görünür kılmak.
 * Bir şey yanlış gidiyorsa ilk bakılacak yer burasıdır.
 */
object BackupLog {
    /**
     * Changing TAG breaks `adb logcat -s BaranBackup` filtering for every backup log line.
     */
    const val TAG = "BaranBackup"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }

    fun e(message: String, throwable: Throwable? = null) {
        // The split avoids passing a null throwable to Log.e.
        if (throwable != null) Log.e(TAG, message, throwable) else Log.e(TAG, message)
    }
}
