package com.lanvalix.app.posplugin.core

import android.app.Activity
import android.content.Intent

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * One POS model behind the plugin; a new instance is created for every method call.
 */
interface PosDevice {
    /** این متد برای ارتباط دستگاه با Activity فراخوانی می‌شود */
    fun init(activity: Activity)

    fun handlePayment(call: MethodCall, result: MethodChannel.Result)
    fun handlePrint(call: MethodCall, result: MethodChannel.Result)

    /**
     * برای دستگاه‌هایی که از startActivityForResult استفاده می‌کنند (مثل A75PRO)
     */
    fun handleActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        result: MethodChannel.Result
    ): Boolean
}
