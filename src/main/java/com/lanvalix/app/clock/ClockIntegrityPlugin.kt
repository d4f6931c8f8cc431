/*
 * Answers Dart calls on one named channel with the device's milliseconds since boot, so Flutter
 * code can measure intervals that changing the wall clock cannot shift. The handler is wired when
 * the engine attaches and removed on detach, and any other method name is reported as not
 * implemented.
 */
package com.lanvalix.app.clock

import android.os.SystemClock
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// Bridge between the Flutter side and Android's SystemClock.
class ClockIntegrityPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The Long goes back through the standard codec and arrives in Dart as an int.
        when (call.method) {
            // Monotonic milliseconds since boot, unaffected by changes to the
            // system date and time.
            "getElapsedRealtime" -> result.success(SystemClock.elapsedRealtime())
            else -> result.notImplemented()
        }
    }

    companion object {
        const val CHANNEL_NAME = "hesabis/clock_integrity"
    }
}
