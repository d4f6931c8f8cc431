/*
 * Maps a deviceType string to a new PosDevice instance and binds it to the Activity before
 * returning it. Matching is exact, so any other string, such as "A75PRO" in upper case, throws.
 */
package com.lanvalix.app.posplugin.core

import android.app.Activity

import com.lanvalix.app.posplugin.devices.a75pro.A75ProDevice
import com.lanvalix.app.posplugin.devices.pasargad.PasargadDevice
import com.lanvalix.app.posplugin.devices.zcs_a1.ZcsA1Device

object PosDeviceFactory {
    fun create(deviceType: String, activity: Activity): PosDevice {
        val device = when (deviceType) {
            "a75pro" -> A75ProDevice()
            "zcs_a1" -> ZcsA1Device()
            "pasargad" -> PasargadDevice()
            else -> throw Exception("Unsupported POS device: $deviceType")
        }
        device.init(activity)
        return device
    }
}
