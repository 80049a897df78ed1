package recorder

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import functions.NetBlock
import live.tronix.tv.dvr.RecorderPlugin
import live.tronix.tv.security.SecureValues

/** A recorder call answered from a worker: 1 getVolumes, 2 list; made without a number, clearNetworkFolder. */
class PluginAction private constructor(private val plugin: RecorderPlugin, private val call: PluginCall, private val which: Int) : NetBlock {
    constructor(call: PluginCall, plugin: RecorderPlugin, which: Int) : this(plugin, call, which)
    constructor(plugin: RecorderPlugin, call: PluginCall) : this(plugin, call, 0)

    override fun run() = when (which) {
        1 -> call.resolve(JSObject().put("volumes", plugin.volumesJson()))
        2 -> call.resolve(plugin.listJson(true))
        else -> {
            val app = plugin.context.applicationContext
            RecordingStorage.saveProfile(app, null)
            synchronized(RecordingStorage.secretLock) { SecureValues.remove(app, NetFolderTask.PASSWORD) }
            call.resolve()
        }
    }
}
