/*
 * Launches the external app's print activity and reports its outcome as a map of result and msg,
 * always through result.success.
 */
package com.lanvalix.app.posplugin.devices.a75pro

import android.app.Activity
import android.content.ComponentName
import android.content.Intent

import io.flutter.plugin.common.MethodChannel

class PrintHandler(private val activity: Activity) {

    companion object {
        private const val REQUEST_CODE = 9913
    }

    fun executePrint(result: MethodChannel.Result) {
        val intent = Intent().apply {
            component = ComponentName("com.torna.pos", "com.torna.pos.PrintApiActivity")
        }

        if (intent.resolveActivity(activity.packageManager) == null) {
            result.success(mapOf("result" to -1, "msg" to "Print app not found"))
            return
        }

        try {
            activity.startActivityForResult(intent, REQUEST_CODE)
        } catch (e: Exception) {
            result.success(mapOf("result" to -1, "msg" to (e.message ?: "Unknown error")))
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, result: MethodChannel.Result): Boolean {
        if (requestCode != REQUEST_CODE) return false

        // RESULT_OK takes the result extra, which is 0 if absent and null if data is null;
        // RESULT_CANCELED maps to -2, and any other code maps to -3.
        val code = when (resultCode) {
            Activity.RESULT_OK -> data?.getIntExtra("result", 0)
            Activity.RESULT_CANCELED -> -2
            else -> -3
        }

        // The msg extra wins when present; otherwise RESULT_CANCELED gives "Print cancelled", and
        // every other code, including RESULT_OK without a msg, gives "Unknown result".
        val msg = data?.getStringExtra("msg")
            ?: if (resultCode == Activity.RESULT_CANCELED) "Print cancelled" else "Unknown result"

        result.success(mapOf("result" to code, "msg" to msg))
        return true
    }
}
