/*
 * Bridges a Flutter method channel to Android POS device implementations. Each "payment" or
 * "print" call builds a device from its deviceType argument. The device then either answers at
 * once or launches another activity and answers later. Only one operation may be open at a time:
 * pendingPaymentHandler and pendingResult hold it until the device replies, through either the
 * wrapped Result or onActivityResult. The activity attach and detach callbacks keep track of the
 * current Activity, which the handlers need to start external apps.
 */
package com.lanvalix.app.posplugin

import android.app.Activity
import android.content.Intent

import com.lanvalix.app.posplugin.core.PosDevice
import com.lanvalix.app.posplugin.core.PosDeviceFactory

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class PosPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {

    /**
     * Set in onAttachedToEngine, and Dart must use the same channel name for its calls to arrive
     * here.
     */
    private lateinit var channel: MethodChannel
    private var activity: Activity? = null

    // نگهداری هندلر فعال برای مرحله دوم (بعد از ActivityResult)
    private var pendingPaymentHandler: PosDevice? = null
    /**
     * Non-null exactly while a payment or print call is waiting for its reply, and onMethodCall
     * answers BUSY to any second call until it is cleared.
     */
    private var pendingResult: MethodChannel.Result? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "baran.pos/api")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        // A full detach fails the waiting Dart call so it does not hang, and drops the pending
        // state so a later attach starts idle.
        pendingResult?.error("ACTIVITY_DETACHED", "Activity detached during operation", null)
        pendingResult = null
        pendingPaymentHandler = null
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // Pending state is kept here, so a reply that arrives after the configuration change can
        // still reach the waiting call once onReattachedToActivityForConfigChanges restores the
        // Activity.
        activity = null
    }

    // فقط متد payment و print
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val deviceType = call.argument<String>("deviceType")
            ?: run {
                result.error("NO_DEVICE", "نوع دستگاه مشخص نشده است.", null)
                return
            }

        val act = activity
        if (act == null) {
            result.error(
                "NO_ACTIVITY",
                "امکان انجام عملیات وجود ندارد. لطفاً دوباره تلاش کنید.",
                null
            )
            return
        }

        // An unknown deviceType makes the factory throw; the Dart call gets that as an error.
        val device = try {
            PosDeviceFactory.create(deviceType, act)
        } catch (e: Exception) {
            result.error("UNSUPPORTED_DEVICE", e.message, null)
            return
        }
        device.init(act)

        when (call.method) {
            "payment" -> {
                if (pendingResult != null) {
                    result.error("BUSY", "Another POS operation is already running", null)
                    return
                }
                // Pending state is stored before the device runs because the device may reply
                // synchronously through the wrapper, which then clears it again; if the device
                // instead launches an activity, the state stays until onActivityResult.
                pendingPaymentHandler = device
                pendingResult = result
                device.handlePayment(call, wrapResult(device, result))
            }
            "print" -> {
                if (pendingResult != null) {
                    result.error("BUSY", "Another POS operation is already running", null)
                    return
                }
                pendingPaymentHandler = device
                pendingResult = result
                device.handlePrint(call, wrapResult(device, result))
            }

            else -> result.notImplemented()
        }
    }

    // مدیریت ActivityResult
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returning false when nothing is pending lets other activity-result listeners handle the
        // intent.
        val handler = pendingPaymentHandler ?: return false
        val result = pendingResult ?: return false
        // The raw Result is passed rather than the wrapper, so the pending fields are cleared
        // here, and only when the device reports that it recognised the request code.
        val handled = handler.handleActivityResult(requestCode, resultCode, data, result)
        if (handled) {
            pendingPaymentHandler = null
            pendingResult = null
        }
        return handled
    }

    /**
     * Wraps a Result so that any reply, whether success, error or notImplemented, also ends the
     * pending operation, even if the original call throws.
     */
    private fun wrapResult(
        device: PosDevice,
        original: MethodChannel.Result
    ): MethodChannel.Result {
        return object : MethodChannel.Result {
            override fun success(result: Any?) {
                try { original.success(result) } finally {
                    // Fields are cleared only if they still belong to this call, so a late reply
                    // from an earlier device does not wipe a newer operation's state.
                    if (pendingPaymentHandler == device) {
                        pendingPaymentHandler = null
                    }
                    if (pendingResult == original) {
                        pendingResult = null
                    }
                }
            }

            override fun error(
                errorCode: String,
                errorMessage: String?,
                errorDetails: Any?
            ) {
                try {
                    original.error(errorCode, errorMessage, errorDetails)
                } finally {
                    if (pendingPaymentHandler == device) {
                        pendingPaymentHandler = null
                    }
                    if (pendingResult == original) {
                        pendingResult = null
                    }
                }
            }

            override fun notImplemented() {
                try {
                    original.notImplemented()
                } finally {
                    if (pendingPaymentHandler == device) {
                        pendingPaymentHandler = null
                    }
                    if (pendingResult == original) {
                        pendingResult = null
                    }
                }
            }
        }
    }
}
