package recorder

import com.getcapacitor.PluginCall
import functions.NetBlock
import live.tronix.tv.dvr.RecorderPlugin

/** Placeholder until the issue "TronixRecorder: the network folder (SMB share)": tests or saves a network folder. */
class NetFolderTask private constructor(private val save: Boolean) : NetBlock {
    constructor(config: NetFolderConfig, call: PluginCall, plugin: RecorderPlugin) : this(true)
    constructor(call: PluginCall, plugin: RecorderPlugin, config: NetFolderConfig) : this(false)

    override fun run(): Unit = throw UnsupportedOperationException("TronixRecorder: the network folder (SMB share)")
}
