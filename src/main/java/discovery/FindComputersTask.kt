package discovery

import com.getcapacitor.PluginCall
import functions.NetBlock

/** Placeholder until the issue "TronixRecorder: the network folder (SMB share)": finds computers that share files. */
class FindComputersTask(private val call: PluginCall, private val which: Int) : NetBlock {
    override fun run(): Unit = throw UnsupportedOperationException("TronixRecorder: the network folder (SMB share)")
}
