/*
 * Adapts the A75 Pro payment and print handlers to PosDevice. init creates one handler of each
 * kind for the Activity, and calls are forwarded to them. Activity results are offered to each
 * handler in turn until one claims it.
 */
package com.lanvalix.app.posplugin.devices.a75pro

import android.app.Activity
import android.content.Intent

import com.lanvalix.app.posplugin.core.PosDevice

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class A75ProDevice : PosDevice {
    private var paymentHandler: PaymentHandlerPos? = null
    private var printHandler: PrintHandler? = null

    override fun init(activity: Activity) {
        paymentHandler = PaymentHandlerPos(activity)
        printHandler = PrintHandler(activity)
    }

    override fun handlePayment(call: MethodCall, result: MethodChannel.Result) {
        // startPayment returns Unit, so the elvis branch runs only when init has not been called
        // and the handler is still null.
        paymentHandler?.startPayment(call, result)
            ?: result.error("NOT_INITIALIZED", "Payment handler is not initialized", null)
    }

    override fun handlePrint(call: MethodCall, result: MethodChannel.Result) {
        printHandler?.executePrint(result)
            ?: result.error("NOT_INITIALIZED", "Print handler is not initialized", null)
    }

    override fun handleActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        result: MethodChannel.Result
    ): Boolean {
        // پرداخت
        if (paymentHandler?.onActivityResult(requestCode, resultCode, data, result) == true) return true
        // چاپ
        if (printHandler?.onActivityResult(requestCode, resultCode, data, result) == true) return true
        // هیچ کدام از کدهای بالا نبودند
        return false
    }
}
