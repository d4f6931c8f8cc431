/*
 * Connects the ZCS A1 terminal to the PosDevice interface. init must run before handlePrint,
 * because printHandler is only set there. Print calls go to ZcsPrintHandler, payment calls are
 * answered with a NOT_IMPLEMENTED error, and activity results are never consumed.
 */
package com.lanvalix.app.posplugin.devices.zcs_a1

import android.app.Activity
import android.content.Intent

import com.lanvalix.app.posplugin.core.PosDevice

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ZcsA1Device : PosDevice {

    private lateinit var printHandler: ZcsPrintHandler

    override fun init(activity: Activity) {
        printHandler = ZcsPrintHandler(activity)
    }

    override fun handlePayment(call: MethodCall, result: MethodChannel.Result) {
        result.error("NOT_IMPLEMENTED", "Payment not implemented for ZCS A1", null)
    }

    override fun handlePrint(call: MethodCall, result: MethodChannel.Result) {
        printHandler.executePrint(call, result)
    }

    override fun handleActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        result: MethodChannel.Result
    ): Boolean {
        // Returning false reports that this device did not handle the activity result.
        return false
    }
}
