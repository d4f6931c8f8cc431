/*
 * Prints a receipt image by binding to an external bound service and sending it a bitmap through a
 * Messenger. executePrint turns the image argument into bytes, checks that the service resolves,
 * binds to it and sets a timeout. onServiceConnected hands the scaling and sending to a single
 * background thread, and the service's reply arrives on replyHandler. After binding, a local
 * finish function is the only exit: every caller reaches it on the main looper, only the first
 * call has any effect, and it cancels pending posts, unbinds and answers result with a map of
 * "result" (0 or -1) and "msg".
 */
package com.lanvalix.app.posplugin.devices.pasargad

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.util.Log

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * چاپ فاکتور بر روی بستر پاسارگاد/فن‌پرداز.
 *
 * تصویر فاکتور به‌صورت یک bitmap واحد از طریق bind شدن به سرویس
 * BitmapPrintService و ارسال Message برای چاپ فرستاده می‌شود.
 */
class PasargadPrintHandler(private val activity: Activity) {

    companion object {
        private const val TAG = "PasargadPrint"
        private const val SDK_PACKAGE = "com.fanap.androidpos"
        private const val SERVICE_CLASS = "com.fanap.androidpos.thirdparty.BitmapPrintService"
        /** کد پیام چاپ bitmap برای سرویس چاپ فن‌پرداز. */
        private const val MSG_PRINT = 1
        /** عرض ثابت تصویر فاکتور قبل از ارسال به چاپگر. */
        private const val PRINT_WIDTH_PX = 1024
        /** ارتفاع ناحیه‌ی سفید اضافه‌شده به پایین فاکتور. */
        private const val BOTTOM_PADDING_PX = 150
        /**
         * The print is failed if no reply or error arrives within 60 seconds of a successful bind.
         */
        private const val TIMEOUT_MS = 60_000L
    }

    /**
     * Binding and unbinding both go through this same application context.
     */
    private val appContext: Context = activity.applicationContext

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One thread is shared by every print from this handler, so bitmap jobs run one at a time in
     * submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun executePrint(call: MethodCall, result: MethodChannel.Result) {
        val rawImage = call.argument<Any>("image")
        // A list element such as 255 becomes the byte -1 through toByte, which has the same bit
        // pattern. Elements that are not numbers are dropped silently, and an empty list passes
        // this step but fails later at decode.
        val imageBytes = when (rawImage) {
            is ByteArray -> rawImage
            is List<*> -> rawImage.filterIsInstance<Number>().map { it.toByte() }.toByteArray()
            else -> null
        }
        if (imageBytes == null) {
            result.success(printResult(-1, "تصویر فاکتور برای چاپ آماده نیست."))
            return
        }

        val serviceIntent = Intent().setComponent(ComponentName(SDK_PACKAGE, SERVICE_CLASS))
        if (appContext.packageManager.resolveService(serviceIntent, 0) == null) {
            result.success(printResult(-1, "سرویس چاپ پاسارگاد روی این دستگاه پیدا نشد."))
            return
        }

        // These are captured by the closures below. connectionRef is an array so that finish,
        // which is declared before the connection exists, can still unbind it.
        var finished = false
        val connectionRef = arrayOfNulls<ServiceConnection>(1)
        fun finish(code: Int, message: String) {
            if (finished) return
            finished = true
            // Clears every pending post on mainHandler, including the timeout, so that a late
            // timeout cannot fire.
            mainHandler.removeCallbacksAndMessages(null)
            connectionRef[0]?.let {
                try { appContext.unbindService(it) } catch (_: Exception) {}
            }
            result.success(printResult(code, message))
        }

        val replyHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                Log.d(TAG, "print reply what=${msg.what} arg1=${msg.arg1}")
                // Only arg1 == 1 counts as success; any other value, including 0, is reported as a
                // failed print.
                if (msg.arg1 == 1) {
                    finish(0, "success")
                } else {
                    finish(-1, "چاپ ناموفق بود.")
                }
            }
        }

        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                val messenger = Messenger(service)
                val replyMessenger = Messenger(replyHandler)
                // Decoding and sending run off the main thread. Failures are posted back so that
                // finished is only read and written on the main looper.
                executor.execute {
                    try {
                        val bitmap = prepareBitmap(imageBytes)
                        if (bitmap == null) {
                            mainHandler.post {
                                finish(-1, "تصویر فاکتور خوانده نشد.")
                            }
                            return@execute
                        }
                        val msg = Message.obtain().apply {
                            what = MSG_PRINT
                            obj = bitmap
                            // replyTo routes the service's answer to replyHandler.
                            replyTo = replyMessenger
                        }
                        messenger.send(msg)
                    } catch (e: Exception) {
                        mainHandler.post {
                            finish(-1, e.message ?: "ارسال به چاپگر ناموفق بود.")
                        }
                    }
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                mainHandler.post {
                    finish(-1, "ارتباط با سرویس چاپ قطع شد.")
                }
            }
        }
        connectionRef[0] = connection

        // An exception from bindService is treated like a false return.
        val bound = try {
            appContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            Log.e(TAG, "bindService failed", e)
            false
        }
        // The timeout is not yet set at this point, so there is nothing to cancel, and finish is
        // not needed.
        if (!bound) {
            result.success(printResult(-1, "اتصال به سرویس چاپ پاسارگاد برقرار نشد."))
            return
        }

        // Set only after a successful bind; an earlier finish removes it through
        // removeCallbacksAndMessages.
        mainHandler.postDelayed({
            finish(-1, "زمان انتظار چاپ تمام شد.")
        }, TIMEOUT_MS)
    }

    /**
     * تصویر اصلی را به عرض PRINT_WIDTH_PX تغییر مقیاس داده و ناحیه پایینی سفید اضافه می‌کند.
     */
    private fun prepareBitmap(imageBytes: ByteArray): Bitmap? {
        val original = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size) ?: return null
        // The height is computed in Long so the product cannot overflow before the division. For
        // example, 512×800 gives 800×1024/512 = 1600, so the final bitmap is 1024×1750.
        val targetHeight = ((original.height.toLong() * PRINT_WIDTH_PX) / original.width).toInt()
        val scaled = Bitmap.createScaledBitmap(original, PRINT_WIDTH_PX, targetHeight, true)
        val paddedBitmap = Bitmap.createBitmap(
            PRINT_WIDTH_PX,
            targetHeight + BOTTOM_PADDING_PX,
            Bitmap.Config.ARGB_8888,
        )
        // Filling with white first keeps the bottom strip white and shows white through any
        // transparent pixels in the source.
        Canvas(paddedBitmap).apply {
            drawColor(Color.WHITE)
            drawBitmap(scaled, 0f, 0f, null)
        }
        // createScaledBitmap can return the original object when the size already matches, so the
        // original is recycled only when it differs.
        if (scaled !== original) {
            original.recycle()
        }
        return paddedBitmap
    }

    private fun printResult(code: Int, msg: String): Map<String, Any?> = mapOf(
        "result" to code,
        "msg" to msg,
    )
}
