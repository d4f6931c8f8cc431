/*
 * Drives the crypto_channel and hesabis/clock_integrity channels of a launched MainActivity
 * through Host.call and checks their answers. Each test first starts WorkManager and launches a
 * new activity. The crypto tests check the key that createPrivateKey derives and decrypt with
 * deHash, using CryptoHelper directly as the reference. They also check the error codes. The clock
 * test advances Robolectric's main looper.
 */
package com.lanvalix.app.crypto_helper

import com.lanvalix.app.Host
import com.lanvalix.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** crypto_channel and hesabis/clock_integrity through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class CryptoAndClockTest {
    private lateinit var activity: MainActivity

    @Before fun setUp() {
        // WorkManager is started before the activity is launched, and every call in the test goes
        // to that one activity.
        Host.startWorkManager()
        activity = Host.launch().get()
    }

    private fun crypto(method: String, vararg args: Pair<String, Any?>) = Host.call(activity, "crypto_channel", method, mapOf(*args))

    @Test fun `an API key encrypted under createPrivateKey's key comes back through deHash`() {
        val key = crypto("createPrivateKey", "str1" to "1234567890", "str2" to "7654321").value as String
        // The expected key is fixed for these inputs; every expected key in these tests has 17
        // characters.
        assertEquals("01928374655647123", key)
        // The text is encrypted with CryptoHelper in the test itself, so the round trip checks
        // that the channel's deHash reverses CryptoHelper.hash under the same key.
        val encrypted = CryptoHelper().hash("api-key-value", key)
        assertEquals("api-key-value", crypto("deHash", "cipherTextBase64" to encrypted, "privateKey" to key).value)
    }

    @Test fun `createPrivateKey pads short inputs and reads long ones from the start`() {
        // Short inputs such as "42" and "7" still give a 17-character key, filled out with zeros;
        // longer inputs also give 17 characters.
        assertEquals("27400000000000000", crypto("createPrivateKey", "str1" to "42", "str2" to "7").value)
        assertEquals("03948576675849123", crypto("createPrivateKey", "str1" to "123456789012", "str2" to "98765432").value)
    }

    @Test fun `missing arguments, a wrong key and a damaged text are errors`() {
        assertEquals("INVALID_ARGUMENTS", crypto("createPrivateKey", "str1" to "1").errorCode)
        assertEquals("INVALID_ARGUMENTS", crypto("deHash", "privateKey" to "k").errorCode)
        // "secret" under the key "right", fixed so that the wrong key's padding check fails every run.
        val encrypted = "MPWeERox5zowqOfhJZxzSH02PNFYPFirvomK5QghLfg="
        // The fixed text first decrypts directly under "right", so the error on the next line can
        // only come from the wrong key.
        assertEquals("secret", CryptoHelper().deHash(encrypted, "right"))
        assertEquals("ERROR", crypto("deHash", "cipherTextBase64" to encrypted, "privateKey" to "wrong").errorCode)
        // "AAAA" decodes to only three bytes, and the channel answers ERROR for it.
        assertEquals("ERROR", crypto("deHash", "cipherTextBase64" to "AAAA", "privateKey" to "right").errorCode)
    }

    @Test fun `getElapsedRealtime moves with the clock`() {
        val before = Host.call(activity, "hesabis/clock_integrity", "getElapsedRealtime").value as Long
        // idleMainLooper advances Robolectric's clock by 5 seconds, so the reported elapsed
        // realtime must grow by exactly 5000 ms.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(before + 5_000, Host.call(activity, "hesabis/clock_integrity", "getElapsedRealtime").value)
    }
}
