/*
 * Prints images sent over a Flutter method channel on the ZCS printer. executePrint checks the
 * requested type and queues each image job on a single worker thread, so jobs run one at a time
 * and in order, away from the caller. printImage turns the argument into bytes, decodes a bitmap,
 * checks printer status, then appends the bitmap and starts printing. Every reply from the worker
 * is posted back to the main looper.
 */
package com.lanvalix.app.posplugin.devices.zcs_a1

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.text.Layout

import com.zcs.sdk.DriverManager
import com.zcs.sdk.Printer

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ZcsPrintHandler(private val activity: Activity) {

    /**
     * Both SDK objects are fetched on first use, which happens on the executor thread.
     */
    private val driverManager: DriverManager by lazy { DriverManager.getInstance() }
    private val printer: Printer by lazy { driverManager.printer }

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Replies from worker jobs are posted through this handler so that result is always answered
     * on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun executePrint(call: MethodCall, result: MethodChannel.Result) {
        try {
            // A missing type is treated as "image".
            val type = call.argument<String>("type") ?: "image"
            if (type == "image") {
                executor.execute {
                    try {
                        printImage(call, result)
                    } catch (e: Exception) {
                        mainHandler.post {
                            result.error("PRINT_ERROR", e.message ?: "Unknown error", null)
                        }
                    }
                }
            } else {
                result.error("INVALID_TYPE", "Unsupported print type: $type", null)
            }
        } catch (e: Exception) {
            // Catches failures on the calling thread, such as an argument of the wrong class, and
            // replies directly without posting.
            result.error("PRINT_ERROR", e.message, null)
        }
    }


    private fun printImage(call: MethodCall, result: MethodChannel.Result) {
        val imageArg = call.argument<Any?>("image")
        // Accepts raw bytes or a list of numbers. Non-number entries are dropped, and each number
        // keeps only its low 8 bits, so 200 becomes -56.
        val imageBytes: ByteArray? = when (imageArg) {
            is ByteArray -> imageArg
            is List<*> -> imageArg.filterIsInstance<Number>().map { it.toByte() }.toByteArray()
            else -> null
        }
        if (imageBytes == null) {
            mainHandler.post { result.error("NO_IMAGE", "image bytes is null", null) }
            return
        }

        val align = call.argument<String>("align") ?: "center"
        // Matching ignores case. Any other value, such as "middle", falls back to center.
        val alignment = when (align.lowercase(Locale.ROOT)) {
            "left" -> Layout.Alignment.ALIGN_NORMAL
            "right" -> Layout.Alignment.ALIGN_OPPOSITE
            else -> Layout.Alignment.ALIGN_CENTER
        }

        // Returns null when the bytes are not a recognised image format, which is handled next.
        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

        if (bitmap == null) {
            mainHandler.post { result.error("DECODE_FAILED", "Failed to decode image", null) }
            return
        }

        val status = printer.printerStatus

        // Any non-zero status means the printer is not ready
        if (status != 0) {
            mainHandler.post { result.error("PRINTER_ERROR", "Printer status: $status", null) }
            return
        }

        try {
            printer.setPrintAppendBitmap(bitmap, alignment)

            // The success reply is sent once setPrintStart returns without throwing.
            printer.setPrintStart()

            mainHandler.post {
                result.success(
                    mapOf(
                        "result" to 0,
                        "msg" to "success"
                    )
                )
            }
        } catch (e: Exception) {
            mainHandler.post {
                result.error("PRINT_START_ERROR", e.message ?: "print failed", null)
            }
        }
    }
}
