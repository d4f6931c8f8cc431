/*
 * Starts a card payment in an external app through an implicit intent and turns its answer into a
 * map sent back over the Flutter channel. startPayment validates the amount, packs the request
 * into a Bundle under the DATA extra and launches the app with startActivityForResult. The answer
 * arrives only if the host forwards onActivityResult here, as PasargadDevice.handleActivityResult
 * does. Every outcome goes through result.success with an integer "result" code, never
 * result.error: -1 before launch, 1 when the activity does not return RESULT_OK, 2 for a missing
 * or failed response, and 0 on success.
 */
package com.lanvalix.app.posplugin.devices.pasargad

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.UUID

import org.json.JSONObject

/**
 * پیاده‌سازی پرداخت پاسارگاد (فن‌پرداز).
 */
class PasargadPaymentHandler(private val activity: Activity) {

    companion object {
        private const val ACTION_PAYMENT = "com.fanap.androidpos.TpActivity"
        private const val KEY_DATA = "DATA"
        /**
         * Tags the launch so that onActivityResult can tell this handler's results apart from
         * other requests.
         */
        private const val REQUEST_CODE = 9922 // درخواست پرداخت پاسارگاد

    }

    /**
     * Here result is answered only on failure; after a successful launch it stays open until
     * onActivityResult replies.
     */
    fun startPayment(call: MethodCall, result: MethodChannel.Result) {
        val amountStr = call.argument<String>("amount")?.trim()
        // Trimming then parsing means " 1500 " becomes 1500, while "12.5", "abc" or a missing
        // argument become null, and "0" fails the positive check.
        val amount = amountStr?.toLongOrNull()
        if (amount == null || amount <= 0) {
            result.success(failure(-1, "مبلغ پرداخت معتبر نیست."))
            return
        }

        // Editable=false → سیستم مبلغ را اجبار می‌کند.
        val bundle = Bundle().apply {
            // The validated number is sent again as a string, so surrounding spaces in the input
            // never reach the payment app.
            putString("AMOUNT", amount.toString())
            // A fresh GUID is created for each call, and the GUID in the response is copied into
            // additionalData.
            putString("GUID", UUID.randomUUID().toString())
            putString("PAYMENTTYPE", "card")
            putBoolean("Editable", false)
            putBoolean("DIGITALRECEIPT", false)
            putBoolean("MULTIPLEXENABLE", false)
            putString("MULTIPLEXDATA", "")
            putBoolean("PAYMENTSUBSIDY", false)
            putString("SELECTEDSUBSIDYITEMS", "")
            putBoolean("REPORTCALLBACKINFO", false)
            putBoolean("REPORTUSINGSEQUENCEENABLE", false)
            putBoolean("REPORTUSINGRRNENABLE", false)
            putBoolean("REPORTLASTTRANSACTIONENABLE", false)
            putString("TRANSACTIONID", "")
            putBoolean("TERMINALINFOCALLBACK", false)
        }

        val intent = Intent().apply {
            action = ACTION_PAYMENT
            putExtra(KEY_DATA, bundle)
            type = "text/plain"
        }

        // Checking resolution first reports a missing app as an ordinary failure map; the try
        // below still covers launch errors.
        if (intent.resolveActivity(activity.packageManager) == null) {
            result.success(
                failure(-1, "برنامه‌ی پرداخت پاسارگاد روی این دستگاه نصب نیست.")
            )
            return
        }

        try {
            activity.startActivityForResult(intent, REQUEST_CODE)
        } catch (e: Exception) {
            result.success(
                failure(-1, e.message ?: "اجرای برنامه‌ی پرداخت ممکن نشد.")
            )
        }
    }

    fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        result: MethodChannel.Result
    ): Boolean {
        // Returning false tells the caller the result was not for this handler, so result is left
        // untouched.
        if (requestCode != REQUEST_CODE) return false

        if (resultCode != Activity.RESULT_OK) {
            result.success(failure(1, "تراکنش توسط کاربر لغو شد"))
            return true
        }

        val bundle = data?.getBundleExtra(KEY_DATA)
        if (bundle == null) {
            result.success(
                failure(2, "پاسخی از دستگاه پاسارگاد دریافت نشد.")
            )
            return true
        }

        // موفقیت تراکنش از مقدار بولین "STATUS" تعیین می‌شود.
        val status = bundle.getBoolean("STATUS", false)
        // This text is used only when status is false; if it is null or blank, a generic message
        // replaces it.
        val responseMessage = bundle.getString("RESPONSE")

        // org.json's put with a null value removes the key, so fields absent from the bundle are
        // left out of the JSON string.
        val additionalData = JSONObject().apply {
            put("guid", bundle.getString("GUID"))
            put("responseCode", bundle.getString("RESPONSECODE"))
            put("miladiDate", bundle.getString("MILADIDATE"))
            put("miladiTime", bundle.getString("MILADITIME"))
        }

        result.success(
            mapOf(
                "result" to if (status) 0 else 2,
                "amount" to null,
                "date" to bundle.getString("DATE"),
                "time" to bundle.getString("TIME"),
                "card" to bundle.getString("CARDNUMBER"),
                "rrn" to bundle.getString("RRN"),
                "trace" to bundle.getString("STAN"),
                "error" to if (status) null else (responseMessage?.takeIf { it.isNotBlank() }
                    ?: "تراکنش ناموفق بود."),
                "additionalData" to additionalData.toString()
            )
        )
        return true
    }

    /**
     * This map has fewer keys than the response map, with no "card" or "additionalData".
     */
    private fun failure(code: Int, message: String): Map<String, Any?> {
        return mapOf(
            "result" to code,
            "amount" to null,
            "trace" to null,
            "rrn" to null,
            "date" to null,
            "time" to null,
            "error" to message
        )
    }
}
