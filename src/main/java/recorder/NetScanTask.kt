package recorder

import android.content.Context
import java.util.concurrent.Callable

/** Placeholder until the issue "TronixRecorder: recordings on the network folder": lists the recordings in the network folder. */
class NetScanTask(private val which: Int, private val context: Context) : Callable<List<NetFileEntry>> {
    override fun call(): List<NetFileEntry> = throw UnsupportedOperationException("TronixRecorder: recordings on the network folder")
}
