package renaming

import com.getcapacitor.PluginCall
import functions.NetBlock
import live.tronix.tv.dvr.RecorderPlugin

/** Placeholder until the issue "TronixRecorder: recordings on the network folder": renames a recording on the network folder. */
class SmbRenameTask(
    private val call: PluginCall, private val plugin: RecorderPlugin, private val path: String,
    private val name: String, private val which: Int,
) : NetBlock {
    override fun run(): Unit = throw UnsupportedOperationException("TronixRecorder: recordings on the network folder")
}
