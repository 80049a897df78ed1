package recorder

import android.content.Context

/** Placeholder until the issue "TronixRecorder: recordings on the network folder": plays network recordings through a loopback address. */
object StreamServer {
    @JvmStatic fun playUrl(context: Context, name: String): String = throw UnsupportedOperationException("TronixRecorder: recordings on the network folder")
}
