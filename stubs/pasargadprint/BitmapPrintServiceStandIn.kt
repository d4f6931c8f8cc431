// Stand-in for the Pasargad terminal's print service (com.fanap.androidpos.thirdparty.
// BitmapPrintService, the terminal's own program): the Messenger that the app binds to. It keeps
// each bitmap it receives, so that a caller can see what was printed, and replies with arg1, 1
// for printed; replyArg1 and replies let a caller play a failing or silent printer.
package pasargadprint

import android.graphics.Bitmap
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger

class BitmapPrintServiceStandIn {
    val printed = mutableListOf<Bitmap>()
    var replyArg1 = 1
    var replies = true

    private val messenger = Messenger(object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            (msg.obj as? Bitmap)?.let { printed.add(it) }
            if (replies) msg.replyTo?.send(Message.obtain().apply { what = msg.what; arg1 = replyArg1 })
        }
    })

    val binder: IBinder get() = messenger.binder
}
