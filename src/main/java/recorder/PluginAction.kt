package recorder

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import functions.NetBlock
import live.tronix.tv.dvr.RecorderPlugin

/** A recorder call answered from a worker: 1 getVolumes, 2 list; made without a number, clearNetworkFolder. */
class PluginAction private constructor(private val plugin: RecorderPlugin, private val call: PluginCall, private val which: Int) : NetBlock {
    constructor(call: PluginCall, plugin: RecorderPlugin, which: Int) : this(plugin, call, which)
    constructor(plugin: RecorderPlugin, call: PluginCall) : this(plugin, call, 0)

    override fun run() = when (which) {
        1 -> call.resolve(JSObject().put("volumes", plugin.volumesJson()))
        2 -> call.resolve(plugin.listJson(true))
        else -> throw UnsupportedOperationException("TronixRecorder: the network folder (SMB share)")
    }
}
