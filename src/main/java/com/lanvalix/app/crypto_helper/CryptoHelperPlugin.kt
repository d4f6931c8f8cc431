/*
 * Exposes CryptoHelper's deHash and createPrivateKey to Dart over crypto_channel. The channel is
 * created when the engine attaches, but the handler and the CryptoHelper instance appear only when
 * an activity attaches, so the engine must attach first. Each call checks its string arguments and
 * replies INVALID_ARGUMENTS if one is missing. Any exception thrown inside the handler becomes an
 * ERROR reply that carries its message.
 */
package com.lanvalix.app.crypto_helper

import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel

class CryptoHelperPlugin : FlutterPlugin, ActivityAware {

  private lateinit var channel: MethodChannel
  /**
   * Cleared on engine and activity detach while the handler stays on the channel, so later calls
   * reach the ?. and reply success with null.
   */
  private var cryptoHelper: CryptoHelper? = null
  private var binding: ActivityPluginBinding? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(binding.binaryMessenger, "crypto_channel")
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    cryptoHelper = null
  }

  override fun onDetachedFromActivity() {
    cryptoHelper = null
    binding = null
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    cryptoHelper = CryptoHelper()

    channel.setMethodCallHandler { call, result ->
      try {
        when (call.method) {
          "deHash" -> {
            val cipherText  = call.argument<String>("cipherTextBase64")
            val privateKey  = call.argument<String>("privateKey")
            if (cipherText != null && privateKey != null) {
              result.success(cryptoHelper?.deHash(cipherText, privateKey))
            } else {
              result.error("INVALID_ARGUMENTS", "Missing cipherText or privateKey", null)
            }
          }
          "createPrivateKey" -> {
            val str1 = call.argument<String>("str1")
            val str2 = call.argument<String>("str2")
            if (str1 != null && str2 != null) {
              result.success(cryptoHelper?.createPrivateKey(str1, str2))
            } else {
              result.error("INVALID_ARGUMENTS", "Missing str1 or str2", null)
            }
          }
          else -> result.notImplemented()
        }
      } catch (e: Exception) {
        Log.e("CryptoHelperPlugin", "Error handling method call: ${call.method}", e)
        result.error("ERROR", "An error occurred: ${e.message}", e.toString())
      }
    }
  }

  /**
   * Configuration changes leave the handler and the CryptoHelper instance in place, so calls keep
   * working across them.
   */
  override fun onDetachedFromActivityForConfigChanges() {}
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}
}
