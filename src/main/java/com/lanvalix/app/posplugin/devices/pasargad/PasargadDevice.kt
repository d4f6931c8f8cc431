package com.lanvalix.app.posplugin.devices.pasargad

import android.app.Activity
import android.content.Intent

import com.lanvalix.app.posplugin.core.PosDevice

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * دیوایس پاسارگاد (فن‌پرداز).
 *
 * جریان پرداخت: Intent ضمنی به اکشن `com.fanap.androidpos.TpActivity` با یک Bundle
 * در extra با کلید `DATA`. پاسخ در `onActivityResult` بازمی‌گردد.
 *
 * جریان چاپ: تصویر فاکتور با binding به سرویس
 * `com.fanap.androidpos.thirdparty.BitmapPrintService` چاپ می‌شود.
 */
class PasargadDevice : PosDevice {

    private var paymentHandler: PasargadPaymentHandler? = null
    private var printHandler: PasargadPrintHandler? = null

    /**
     * Each call replaces both handlers. Until this runs, the handle methods report NOT_INITIALIZED
     * instead of doing nothing.
     */
    override fun init(activity: Activity) {
        paymentHandler = PasargadPaymentHandler(activity)
        printHandler = PasargadPrintHandler(activity)
    }

    /**
     * The elvis branch runs only when the handler is null. Either way, the result is answered
     * exactly once.
     */
    override fun handlePayment(call: MethodCall, result: MethodChannel.Result) {
        paymentHandler?.startPayment(call, result)
            ?: result.error("NOT_INITIALIZED", "Payment handler is not initialized", null)
    }

    override fun handlePrint(call: MethodCall, result: MethodChannel.Result) {
        printHandler?.executePrint(call, result)
            ?: result.error("NOT_INITIALIZED", "Print handler is not initialized", null)
    }

    /**
     * Returns false before init, so another device or plugin can still claim the activity result.
     */
    override fun handleActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        result: MethodChannel.Result,
    ): Boolean = paymentHandler?.onActivityResult(requestCode, resultCode, data, result) ?: false
}
