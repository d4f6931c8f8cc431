/*
 * Answers the getFlavor call on a Flutter method channel with a fixed flavor string and reports
 * any other method as not implemented. The channel is built and given this handler when the engine
 * attaches, and the handler is cleared on detach.
 */
package com.lanvalix.app.env

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * AppEnvironment native bridge.
 *
 * Channel: `hesabis/app_env`
 * Method:  getFlavor  → String
 *
 * Always returns "prod".
 */
class AppEnvironmentPlugin : FlutterPlugin, MethodCallHandler {

  companion object {
    const val CHANNEL_NAME = "hesabis/app_env"
  }

  /**
   * Assigned in onAttachedToEngine; reading it before attach throws, since it is lateinit.
   */
  private lateinit var channel: MethodChannel

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getFlavor" -> result.success("prod")
      else        -> result.notImplemented()
    }
  }
}
