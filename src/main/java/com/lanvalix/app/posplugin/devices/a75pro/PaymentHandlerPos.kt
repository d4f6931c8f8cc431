/*
 * Starts a payment in an external POS app through an explicit component intent and turns the
 * returned intent extras into a map for Dart. startPayment must run first; the plugin then routes
 * the Activity result to onActivityResult, which recognises it by REQUEST_CODE. Failures are
 * reported through result.success with result -1 rather than through result.error.
 */
package com.lanvalix.app.posplugin.devices.a75pro

import android.app.Activity
import android.content.ComponentName
import android.content.Intent

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class PaymentHandlerPos(private val activity: Activity) {

    companion object {
        /**
         * Must differ from PrintHandler's request code, since A75ProDevice offers each result to
         * both handlers.
         */
        private const val REQUEST_CODE = 9912
    }

    /**
     * شروع پرداخت POS با گرفتن مبلغ از Flutter + پارامتر اضافی
     * مثال: call.argument("amount"), call.argument("extra")
     */
    fun startPayment(call: MethodCall, result: MethodChannel.Result) {
        // Missing arguments are sent as empty strings instead of being left out of the intent.
        val amount: String = call.argument<String>("amount") ?: ""
        val additionalData: String = call.argument<String>("extra") ?: ""

        val intent = Intent().apply {
            component = ComponentName("com.torna.pos", "com.torna.pos.MainActivity")
            putExtra("mode", "api")
            putExtra("amount", amount)
            putExtra("additionalData", additionalData)
        }

        // Checked before starting, so a missing app gives an immediate reply instead of an
        // exception.
        if (intent.resolveActivity(activity.packageManager) == null) {
            result.success(mapOf("result" to -1, "error" to "POS app not installed"))
            return
        }

        try {
            activity.startActivityForResult(intent, REQUEST_CODE)
        } catch (e: Exception) {
            result.success(mapOf("result" to -1, "error" to (e.message ?: "Start failed")))
        }
    }

    /**
     * باید از onActivityResult پلاگین صدا زده شود
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, result: MethodChannel.Result): Boolean {
        if (requestCode != REQUEST_CODE) return false

        if (resultCode == Activity.RESULT_OK) {
            // If data is null, every value, including result, is null; if only the result extra is
            // absent, it defaults to 2.
            val resultMap = mapOf(
                "result" to data?.getIntExtra("result", 2),
                "amount" to data?.getStringExtra("amount"),
                "trace" to data?.getStringExtra("trace"),
                "rrn" to data?.getStringExtra("rrn"),
                "date" to data?.getStringExtra("date"),
                "time" to data?.getStringExtra("time"),
                "merchant" to data?.getStringExtra("merchant"),
                "error" to data?.getStringExtra("error")
            )
            result.success(resultMap)
        } else {
            // Any non-OK code, for example RESULT_CANCELED, yields the same keys as the success
            // map, so Dart can read a single shape.
            val errorMessage = data?.getStringExtra("error") ?: "Payment cancelled"
            result.success(
                mapOf(
                    "result" to -1,
                    "amount" to null,
                    "trace" to null,
                    "rrn" to null,
                    "date" to null,
                    "time" to null,
                    "merchant" to null,
                    "error" to errorMessage
                )
            )
        }

        // Returns true once the code has matched, meaning a reply was sent and the plugin may
        // clear its pending call.
        return true
    }
}
