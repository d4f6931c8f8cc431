/*
 * Drives the baran.pos/api channel of a launched MainActivity for the a75pro, pasargad and zcs_a1
 * device types, with the terminal side played in the test. Payment and print activities are
 * registered with Robolectric's package manager and answered through receiveResult. The pasargad
 * print service is bound to a BitmapPrintServiceStandIn object. zcs_a1 prints through the
 * DriverManager printer, whose printed list and status are reset before each test. Each send
 * returns an Answer, which is awaited only after the test has supplied the terminal's reply. The
 * last test covers the plugin's own errors.
 */
package com.lanvalix.app.posplugin

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Bundle
import android.text.Layout
import com.lanvalix.app.Answer
import com.lanvalix.app.Host
import com.lanvalix.app.MainActivity
import com.zcs.sdk.DriverManager
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import pasargadprint.BitmapPrintServiceStandIn
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

/** baran.pos/api through MainActivity, with the terminals' apps and print service played here. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PosPluginTest {
    private val channel = "baran.pos/api"
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val tornaPayment = ComponentName("com.torna.pos", "com.torna.pos.MainActivity")
    private val tornaPrint = ComponentName("com.torna.pos", "com.torna.pos.PrintApiActivity")
    private val fanapPayment = ComponentName("com.fanap.androidpos", "com.fanap.androidpos.TpActivity")
    private val fanapPrint = ComponentName("com.fanap.androidpos", "com.fanap.androidpos.thirdparty.BitmapPrintService")
    /**
     * Taken once per test instance; setUp clears what it printed and sets its status to 0.
     */
    private val printer = DriverManager.getInstance().printer

    @Before fun setUp() {
        Host.startWorkManager()
        controller = Host.launch()
        printer.printed.clear()
        printer.printerStatus = 0
    }

    /**
     * Runs whatever main-looper work a test left pending.
     */
    @After fun tearDown() = ShadowLooper.idleMainLooper()

    private fun install(vararg components: ComponentName) = components.forEach { shadowOf(Host.context.packageManager).addActivityIfNotPresent(it) }

    private fun send(method: String, vararg args: Pair<String, Any?>) = Host.send(activity, channel, method, mapOf(*args))

    /** The terminal app answers the activity that the plugin started. */
    private fun answerStarted(resultCode: Int, data: Intent?): Intent {
        // Each call takes the next activity started for a result from the queue, so every answer
        // matches one start in order.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        return started.intent
    }

    /**
     * A blank PNG, 200x100 by default, for cases where only decoding and size matter.
     */
    private fun png(width: Int = 200, height: Int = 100): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Suppress("UNCHECKED_CAST")
    private val Answer.map get() = value as Map<String, Any?>

    @Test fun `a75pro - payment and print through the Torna app, and their answers mapped`() {
        install(tornaPayment, tornaPrint)
        val paid = send("payment", "deviceType" to "a75pro", "amount" to "12000", "extra" to "inv-7")
        val data = Intent().putExtra("result", 0).putExtra("rrn", "r1").putExtra("trace", "t1").putExtra("amount", "12000")
        val started = answerStarted(Activity.RESULT_OK, data)
        assertEquals(tornaPayment, started.component)
        // The Torna app is started with mode "api", the amount, and the extra as additionalData.
        assertEquals(listOf("api", "12000", "inv-7"), listOf("mode", "amount", "additionalData").map { started.getStringExtra(it) })
        assertEquals(listOf(0, "r1", "t1", "12000"), listOf("result", "rrn", "trace", "amount").map { paid.await().map[it] })

        val cancelled = send("payment", "deviceType" to "a75pro", "amount" to "5")
        answerStarted(Activity.RESULT_CANCELED, null)
        // A cancel with no data gives -1 and a default error message; a cancel that carries an
        // error extra passes that text on.
        assertEquals(listOf(-1, "Payment cancelled"), listOf("result", "error").map { cancelled.await().map[it] })
        val refused = send("payment", "deviceType" to "a75pro", "amount" to "5")
        answerStarted(Activity.RESULT_CANCELED, Intent().putExtra("error", "declined"))
        assertEquals("declined", refused.await().map["error"])

        // Print result codes map OK to 0, CANCELED to -2 and any other code, here 7, to -3.
        for ((code, expected) in listOf(Activity.RESULT_OK to 0, Activity.RESULT_CANCELED to -2, 7 to -3)) {
            val printed = send("print", "deviceType" to "a75pro")
            assertEquals(tornaPrint, answerStarted(code, if (code == 7) null else Intent()).component)
            assertEquals(expected, printed.await().map["result"])
        }
    }

    @Test fun `a75pro - a missing app answers -1`() {
        // As on a device, starting an activity that isn't installed fails.
        shadowOf(Host.context).checkActivities(true)
        assertEquals(-1, send("payment", "deviceType" to "a75pro").await().map["result"])
        assertEquals(-1, send("print", "deviceType" to "a75pro").await().map["result"])
    }

    @Test fun `pasargad - payment validates the amount and maps the returned bundle`() {
        install(fanapPayment)
        shadowOf(Host.context.packageManager).addIntentFilterForActivity(fanapPayment,
            IntentFilter("com.fanap.androidpos.TpActivity").apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/plain") })
        // Missing, blank, non-numeric, zero and negative amounts each give -1 without starting the
        // terminal activity. Otherwise the next started activity would not be the one carrying
        // 25000.
        for (amount in listOf(null, " ", "abc", "0", "-5")) {
            assertEquals(amount, -1, send("payment", "deviceType" to "pasargad", "amount" to amount).await().map["result"])
        }
        val paid = send("payment", "deviceType" to "pasargad", "amount" to " 25000 ")
        val reply = Bundle().apply { putBoolean("STATUS", true); putString("RRN", "r9"); putString("GUID", "g"); putString("CARDNUMBER", "6037") }
        val started = answerStarted(Activity.RESULT_OK, Intent().putExtra("DATA", reply))
        assertEquals("com.fanap.androidpos.TpActivity", started.action)
        // The spaces around " 25000 " are trimmed, and the amount goes in the DATA bundle.
        assertEquals("25000", started.getBundleExtra("DATA")!!.getString("AMOUNT"))
        val answer = paid.await().map
        // STATUS true maps to result 0, CARDNUMBER to card and no error, and GUID goes into
        // additionalData as JSON under guid.
        assertEquals(listOf(0, "r9", "6037", null), listOf("result", "rrn", "card", "error").map { answer[it] })
        assertEquals("g", JSONObject(answer["additionalData"] as String).getString("guid"))

        val declined = send("payment", "deviceType" to "pasargad", "amount" to "1")
        answerStarted(Activity.RESULT_OK, Intent().putExtra("DATA", Bundle().apply { putString("RESPONSE", "no funds") }))
        // A bundle without STATUS true gives 2, with RESPONSE as the error. A pasargad cancel
        // gives 1, not a75pro's -1, and an OK with no DATA also gives 2.
        assertEquals(listOf(2, "no funds"), listOf("result", "error").map { declined.await().map[it] })
        val cancelled = send("payment", "deviceType" to "pasargad", "amount" to "1")
        answerStarted(Activity.RESULT_CANCELED, null)
        assertEquals(1, cancelled.await().map["result"])
        val empty = send("payment", "deviceType" to "pasargad", "amount" to "1")
        answerStarted(Activity.RESULT_OK, Intent())
        assertEquals(2, empty.await().map["result"])
    }

    private fun bindPrintService(): BitmapPrintServiceStandIn {
        val service = BitmapPrintServiceStandIn()
        shadowOf(Host.context.packageManager).addServiceIfNotPresent(fanapPrint)
        // Binding an intent for the print service's component hands back the service object's
        // binder.
        shadowOf(Host.context).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(fanapPrint), fanapPrint, service.binder)
        return service
    }

    @Test fun `pasargad - print sends one bitmap, 1024 wide with 150 white pixels below, and maps the reply`() {
        val service = bindPrintService()
        assertEquals(mapOf("result" to 0, "msg" to "success"), send("print", "deviceType" to "pasargad", "image" to png(800, 1200)).await().map)
        val bitmap = service.printed.single()
        // 800x1200 is scaled to width 1024, so the height is 1200 × 1024 / 800 = 1536, and 150
        // white rows are added below.
        assertEquals(listOf(1024, 1536 + 150), listOf(bitmap.width, bitmap.height))
        // A pixel 100 rows into the added strip must be white.
        assertEquals(android.graphics.Color.WHITE, bitmap.getPixel(10, 1536 + 100))

        // From here the service replies with arg1 0. An image sent as a list, no image, and bytes
        // that do not decode each answer -1.
        service.replyArg1 = 0
        assertEquals(-1, send("print", "deviceType" to "pasargad", "image" to png().toList()).await().map["result"])
        assertEquals(-1, send("print", "deviceType" to "pasargad").await().map["result"])
        assertEquals(-1, send("print", "deviceType" to "pasargad", "image" to byteArrayOf(1, 2, 3)).await().map["result"])

        // A lost connection and a silent service both fail.
        service.replies = false
        val lost = send("print", "deviceType" to "pasargad", "image" to png())
        ShadowLooper.idleMainLooper()
        // Disconnecting the service while a print is waiting answers -1.
        shadowOf(Host.context).boundServiceConnections.last().onServiceDisconnected(fanapPrint)
        assertEquals(-1, lost.await().map["result"])
        val silent = send("print", "deviceType" to "pasargad", "image" to png())
        // After 59 seconds the silent print still has no answer; one more second ends the wait
        // with -1.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS)
        assertEquals(0, silent.answers)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(-1, silent.await().map["result"])
    }

    @Test fun `pasargad - print without the service answers -1`() {
        // No service is registered, so the print cannot bind and answers -1.
        assertEquals(-1, send("print", "deviceType" to "pasargad", "image" to png()).await().map["result"])
    }

    @Test fun `zcs_a1 - print goes through the terminal's SDK, payment is not implemented`() {
        assertEquals(mapOf("result" to 0, "msg" to "success"), send("print", "deviceType" to "zcs_a1", "image" to png(), "align" to "right").await().map)
        // align "right" becomes ALIGN_OPPOSITE, and the 100-pixel-high PNG reaches the printer at
        // its own height.
        assertEquals(Layout.Alignment.ALIGN_OPPOSITE, printer.printed.single().second)
        assertEquals(100, printer.printed.single().first.height)

        assertEquals("DECODE_FAILED", send("print", "deviceType" to "zcs_a1", "image" to byteArrayOf(1, 2, 3)).await().errorCode)
        assertEquals("NO_IMAGE", send("print", "deviceType" to "zcs_a1").await().errorCode)
        assertEquals("INVALID_TYPE", send("print", "deviceType" to "zcs_a1", "type" to "text").await().errorCode)
        // A nonzero printer status, here 2, gives PRINTER_ERROR, and the printed count stays at 1,
        // so nothing was printed.
        printer.printerStatus = 2
        assertEquals("PRINTER_ERROR", send("print", "deviceType" to "zcs_a1", "image" to png()).await().errorCode)
        assertEquals(1, printer.printed.size)
        assertEquals("NOT_IMPLEMENTED", send("payment", "deviceType" to "zcs_a1").await().errorCode)
    }

    @Test fun `the plugin's own answers - no device, busy, other methods, answered once, detached`() {
        install(tornaPayment)
        // Without a deviceType the plugin answers NO_DEVICE; an unknown method answers
        // notImplemented.
        assertEquals("NO_DEVICE", send("payment").await().errorCode)
        assertTrue(send("refund", "deviceType" to "a75pro").await().notImplemented)

        val pending = send("payment", "deviceType" to "a75pro", "amount" to "1")
        // While a payment is waiting, any second call answers BUSY.
        assertEquals("BUSY", send("print", "deviceType" to "a75pro").await().errorCode)
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("result", 0))
        // A second result for the same start is ignored, so the pending call is answered once.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("result", 0))
        assertEquals(1, pending.await().answers)

        val detached = send("payment", "deviceType" to "a75pro", "amount" to "1")
        // Destroying the activity answers the pending call with ACTIVITY_DETACHED, and only once.
        controller.pause().stop().destroy()
        assertEquals("ACTIVITY_DETACHED", detached.await().errorCode)
        assertEquals(1, detached.answers)

        // An engine whose activity is not attached yet.
        val engine = FlutterEngine(Host.context).apply { plugins.add(PosPlugin()) }
        // The call goes straight to a new engine's DartExecutor, so the plugin has no activity and
        // answers NO_ACTIVITY.
        val noActivity = Answer().also { engine.dartExecutor.send(channel, MethodCall("payment", mapOf("deviceType" to "a75pro")), it) }
        assertEquals("NO_ACTIVITY", noActivity.await().errorCode)
    }
}
