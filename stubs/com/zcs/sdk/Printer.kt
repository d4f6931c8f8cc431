// Stand-in for the ZCS A1 terminal's printer (a device). It keeps what it is given, so that a
// caller can see what was printed; status 0 is ready.
package com.zcs.sdk

import android.graphics.Bitmap
import android.text.Layout

class Printer {
    var printerStatus: Int = 0
    val queued = mutableListOf<Pair<Bitmap, Layout.Alignment>>()
    val printed = mutableListOf<Pair<Bitmap, Layout.Alignment>>()

    fun setPrintAppendBitmap(bitmap: Bitmap, alignment: Layout.Alignment): Int {
        queued.add(bitmap to alignment)
        return 0
    }

    fun setPrintStart(): Int {
        printed.addAll(queued)
        queued.clear()
        return 0
    }
}
