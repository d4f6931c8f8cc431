// Stand-in for the Flutter embedding's host activity: it makes the engine, lets the app configure
// it, attaches ActivityAware plugins to itself, hands activity results to their listeners and
// detaches every plugin when it is destroyed.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine
        private set
    private lateinit var activityBinding: ActivityPluginBinding

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this)
        configureFlutterEngine(flutterEngine)
        activityBinding = ActivityPluginBinding(this)
        flutterEngine.plugins.all.filterIsInstance<ActivityAware>()
            .forEach { it.onAttachedToActivity(activityBinding) }
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        activityBinding.activityResultListeners.any { it.onActivityResult(requestCode, resultCode, data) }
    }

    override fun onDestroy() {
        flutterEngine.plugins.all.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
        flutterEngine.plugins.removeAll()
        super.onDestroy()
    }
}
