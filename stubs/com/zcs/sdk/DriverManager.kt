// Stand-in for the ZCS A1 terminal's SDK (a device): the driver that hands out the printer.
package com.zcs.sdk

class DriverManager private constructor() {
    val printer = Printer()

    companion object {
        private val driverManager by lazy { DriverManager() }

        @JvmStatic
        fun getInstance(): DriverManager = driverManager
    }
}
