// Stand-in for the Flutter engine (a host program that no registry serves): it holds the
// messenger and the plugins, and attaches each plugin it is given.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = BinaryMessenger()
    val plugins = Plugins(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor))

    class Plugins(private val binding: FlutterPlugin.FlutterPluginBinding) {
        val all = mutableListOf<FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            all.add(plugin)
            plugin.onAttachedToEngine(binding)
        }

        fun removeAll() {
            all.forEach { it.onDetachedFromEngine(binding) }
            all.clear()
        }
    }
}
