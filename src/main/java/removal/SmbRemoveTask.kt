package removal

import com.getcapacitor.PluginCall
import com.hierynomus.mssmb2.SMBApiException
import functions.NetBlock
import live.tronix.tv.dvr.NetUserError
import live.tronix.tv.dvr.RecorderPlugin
import recorder.NetFolderTask
import recorder.NetRecordings
import recorder.RecordingMonitor
import recorder.RecordingStorage

/** Deletes a recording in the network folder, unless it is still being written there. */
class SmbRemoveTask(
    private val plugin: RecorderPlugin, private val path: String, private val call: PluginCall,
) : NetBlock {
    override fun run() {
        val app = plugin.context.applicationContext
        val (profile, name) = NetRecordings.locate(app, path) ?: throw NetUserError("Recording not found")
        if (busy(app, path)) throw NetUserError("Stop the recording before deleting it")
        val password = NetFolderTask.password(app)
        NetFolderTask.withShare(profile, password) { share ->
            // A file that is already gone counts as deleted.
            try {
                share.rm(NetFolderTask.sharePath(profile, name))
            } catch (e: SMBApiException) {
                if (share.fileExists(NetFolderTask.sharePath(profile, name))) throw NetUserError("Could not delete")
            }
        }
        call.resolve()
    }

    companion object {
        /** Whether the recording at the network [path] is still recording or being moved there. */
        @JvmStatic
        fun busy(context: android.content.Context, path: String): Boolean {
            val id = RecordingStorage.netEntries(context).firstOrNull { it.optString("path").equals(path, true) }?.optString("id")
                ?: return false
            return RecordingStorage.isRecording(id) || RecordingMonitor.activeUploads(context).any { it.job.id == id }
        }
    }
}
