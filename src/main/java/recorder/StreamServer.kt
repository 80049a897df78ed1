package recorder

import android.content.Context
import android.net.Uri
import live.tronix.tv.dvr.NetPlayServer

/** Plays recordings in the network folder through a loopback address. */
object StreamServer {
    /** The loopback address that serves the recording [name] of the network folder. */
    @JvmStatic
    fun playUrl(context: Context, name: String): String = "http://127.0.0.1:${NetPlayServer.port(context)}/${Uri.encode(name)}"
}
