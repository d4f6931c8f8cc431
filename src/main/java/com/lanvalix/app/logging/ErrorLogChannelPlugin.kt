/*
 * Bridges a Flutter method channel to LogsDatabase so Dart can record an error entry, query stored
 * error logs and worker statuses, export logs as plain text for support, and open the Android
 * share sheet. On attach the plugin keeps the application context and initializes the database
 * before it registers the handler. Database calls run in a coroutine scope on the IO dispatcher,
 * and each reply that needs their result is posted back on the main thread. Logging replies at
 * once without waiting for the write, while sharing runs directly inside onMethodCall.
 */
package com.lanvalix.app.logging

import android.content.Context
import android.content.Intent
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ErrorLogChannelPlugin : FlutterPlugin, MethodCallHandler {

    companion object {
        const val CHANNEL_NAME = "hesabis/error_log"
    }

    private lateinit var channel: MethodChannel
    private lateinit var appContext: Context
    /**
     * SupervisorJob keeps one failing launch from cancelling the scope, so later calls can still
     * start coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        // Initialization happens before the handler is registered, so no channel call can reach
        // LogsDatabase ahead of init.
        LogsDatabase.init(appContext)
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "logError" -> {
                val entry = entryFromCall(call)
                // The insert is launched and not awaited, so the null reply below reaches Dart
                // before the row is written.
                scope.launch {
                    LogsDatabase.insertError(entry)
                }
                result.success(null)
            }
            "queryLogs" -> {
                // Dart integers can arrive as Integer or Long, so arguments are read as Number and
                // widened; a missing from or to stays null.
                val from     = call.argument<Number>("from")?.toLong()
                val to       = call.argument<Number>("to")?.toLong()
                val module   = call.argument<String>("module")
                val feature  = call.argument<String>("feature")
                val limit    = call.argument<Number>("limit")?.toInt() ?: 200
                // Without an explicit sanitize flag the query returns unsanitized logs.
                val sanitize = call.argument<Boolean>("sanitize") ?: false
                scope.launch {
                    val logs = LogsDatabase.queryLogs(from, to, module, feature, limit, sanitize)
                    // The query runs on IO and the reply on the main thread, as Flutter requires;
                    // each launched block must reply exactly once or the Dart future never completes.
                    withContext(Dispatchers.Main) { result.success(logs.map { it.toMap() }) }
                }
            }
            "queryWorkerStatuses" -> {
                scope.launch {
                    val statuses = LogsDatabase.queryWorkerStatuses()
                    withContext(Dispatchers.Main) { result.success(statuses.map { it.toMap() }) }
                }
            }
            "exportForSupport" -> {
                // Export is always sanitized; the range is open where from/to are missing.
                val from = call.argument<Number>("from")?.toLong()
                val to   = call.argument<Number>("to")?.toLong()
                scope.launch {
                    // limit is Int.MAX_VALUE so the export has no row cap, unlike queryLogs with
                    // its default of 200.
                    val logs = LogsDatabase.queryLogs(
                        from, to,
                        module = null, feature = null,
                        limit = Int.MAX_VALUE, sanitize = true
                    )
                    withContext(Dispatchers.Main) { result.success(buildExportText(logs)) }
                }
            }
            "shareText" -> {
                // Missing text or title become empty strings; an empty title is left out of
                // EXTRA_SUBJECT but is still passed to createChooser as the chooser title.
                val text  = call.argument<String>("text") ?: ""
                val title = call.argument<String>("title") ?: ""
                try {
                    val sendIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, text)
                        if (title.isNotEmpty()) putExtra(Intent.EXTRA_SUBJECT, title)
                    }
                    val shareIntent = Intent.createChooser(sendIntent, title).apply {
                        // The activity is started from the application context rather than an
                        // Activity, which Android only allows with FLAG_ACTIVITY_NEW_TASK.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    appContext.startActivity(shareIntent)
                    // True means the chooser was launched, not that the user picked a target.
                    result.success(true)
                } catch (e: Exception) {
                    // Log the failure and report false instead of propagating.
                    Log.e("ErrorLogChannelPlugin", "shareText failed: ${e.message}", e)
                    result.success(false)
                }
            }
            // Exports the logs with the given IDs as sanitized text.
            "exportForSupportByIds" -> {
                // Entries that are not numbers are dropped and a missing list becomes empty; for
                // example [3, "x", 7] yields [3, 7].
                val ids = call.argument<List<*>>("ids")
                    ?.filterIsInstance<Number>()
                    ?.map { it.toLong() }
                    ?: emptyList()
                scope.launch {
                    val logs = LogsDatabase.queryLogsByIds(ids, sanitize = true)
                    withContext(Dispatchers.Main) { result.success(buildExportText(logs)) }
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Module, feature and source fall back to "Unknown" and message to an empty string, while
     * exception, stackTrace and metadata stay null when absent.
     */
    private fun entryFromCall(call: MethodCall) = ErrorLogEntry(
        module = call.argument("module") ?: "Unknown",
        feature = call.argument("feature") ?: "Unknown",
        source = call.argument("source") ?: "Unknown",
        message = call.argument("message") ?: "",
        exception = call.argument("exception"),
        stackTrace = call.argument("stackTrace"),
        metadata = call.argument("metadata"),
    )

    /**
     * Each entry gives a header, an indented message, optional exception and stack trace lines and
     * a blank separator; an entry with createdAt 100, module A, feature B, source C, message m and
     * no exception renders "[100] A/B (C)", "  m", then an empty line, and an empty list renders
     * an empty string.
     */
    private fun buildExportText(logs: List<ErrorLogEntry>): String {
        val sb = StringBuilder()
        for (log in logs) {
            sb.appendLine("[${log.createdAt}] ${log.module}/${log.feature} (${log.source})")
            sb.appendLine("  ${log.message}")
            if (!log.exception.isNullOrBlank()) sb.appendLine("  exception: ${log.exception}")
            if (!log.stackTrace.isNullOrBlank()) sb.appendLine("  stackTrace: ${log.stackTrace}")
            sb.appendLine()
        }
        return sb.toString()
    }

    /**
     * Flattens the entry into a map with one key per field so the channel's standard codec can
     * send it to Dart.
     */
    private fun WorkerStatusEntry.toMap() = mapOf(
        "workerName" to workerName,
        "lastStartedAt" to lastStartedAt,
        "lastFinishedAt" to lastFinishedAt,
        "lastResult" to lastResult,
        "runCount" to runCount,
    )

    /**
     * Unlike buildExportText, this map carries every field, including id, metadata and isSynced.
     */
    private fun ErrorLogEntry.toMap() = mapOf(
        "id" to id,
        "createdAt" to createdAt,
        "module" to module,
        "feature" to feature,
        "source" to source,
        "message" to message,
        "exception" to exception,
        "stackTrace" to stackTrace,
        "metadata" to metadata,
        "isSynced" to isSynced,
    )
}
