package renaming

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import functions.NetBlock
import java.util.EnumSet
import live.tronix.tv.dvr.NetUserError
import live.tronix.tv.dvr.RecorderPlugin
import recorder.NetFolderTask
import recorder.NetRecordings
import recorder.RecordingStorage
import recorder.SmbPaths
import recorder.StreamServer
import removal.SmbRemoveTask
import text.displayName

/** Renames a recording in the network folder and repoints its saved entry. */
class SmbRenameTask(
    private val call: PluginCall, private val plugin: RecorderPlugin, private val path: String,
    private val name: String,
) : NetBlock {
    override fun run() {
        val app = plugin.context.applicationContext
        val (profile, old) = NetRecordings.locate(app, path) ?: throw NetUserError("Recording not found")
        // Uses the same busy check as deleting, so a recording that is being written or moved is
        // never renamed under its writer.
        if (SmbRemoveTask.busy(app, path)) throw NetUserError("Stop the recording before renaming it")
        val safe = RecordingStorage.sanitize(name)
        // If sanitizing leaves the name unchanged, the call resolves with the old path and the
        // share is never opened.
        if (safe == old) return call.resolve(JSObject().put("path", path))
        val password = NetFolderTask.password(app)
        NetFolderTask.withShare(profile, password) { share ->
            if (!share.fileExists(NetFolderTask.sharePath(profile, old))) throw NetUserError("Recording not found")
            // A target name that already exists is refused as a user error rather than handed to
            // the rename.
            if (share.fileExists(NetFolderTask.sharePath(profile, safe))) throw NetUserError("A recording with that name already exists")
            // The handle is opened with DELETE access, which an SMB2 rename needs, and use closes
            // it once the rename returns.
            share.openFile(NetFolderTask.sharePath(profile, old), EnumSet.of(AccessMask.DELETE, AccessMask.GENERIC_READ), null,
                SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null).use { it.rename(NetFolderTask.sharePath(profile, safe)) }
        }
        val dest = SmbPaths.path(profile, safe)
        // Saved entries change only after the share rename has succeeded. Paths are matched
        // case-insensitively, as the busy check matches them.
        RecordingStorage.updateRecordings(app) { if (it.optString("path").equals(path, true)) it.put("path", dest) }
        call.resolve(JSObject().put("path", dest).put("name", displayName(safe)).put("playUrl", StreamServer.playUrl(app, safe)))
    }
}
