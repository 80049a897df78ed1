package recorder

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject
import text.displayName

/** The list entries of recordings in the network folder. */
object NetRecordings {
    @JvmField val executor: ExecutorService = Executors.newCachedThreadPool { Thread(it, "tronix-net-list").apply { isDaemon = true } }

    /** The profile's key and the lowercased names of the last listing of its folder. */
    @JvmField @Volatile var lastListing: Pair<String, Set<String>>? = null

    /** An entry shaped as the local ones, with the saved [meta] where there is some. */
    @JvmStatic
    fun entryJson(id: String, name: String, meta: JSONObject?, path: String, playUrl: String, bytes: Long,
                  modified: Long, uploading: Boolean, label: String): JSONObject {
        val recording = RecordingStorage.isRecording(id)
        val startedAt = meta?.optLong("startedAt") ?: 0L
        val endedAt = if (recording) System.currentTimeMillis() else meta?.optLong("endedAt")?.takeIf { it > 0 } ?: modified
        val entry = JSONObject().put("id", id).put("name", displayName(name)).put("channel", meta?.optString("channel") ?: "")
            .put("path", path).put("playUrl", playUrl).put("bytes", bytes)
            .put("startedAt", if (startedAt > 0) startedAt else modified)
            .put("durationSec", if (startedAt > 0 && endedAt > startedAt) (endedAt - startedAt) / 1000 else 0L)
            .put("recording", recording).put("uploading", uploading).put("volumeId", "net").put("volumeLabel", label)
            .put("removable", false).put("available", true).put("network", true)
        meta?.optString("note")?.takeIf { it.isNotEmpty() }?.let { entry.put("note", it) }
        return entry
    }

    /** The network folder and the recording's name in it, when [path] lies directly in that folder. */
    @JvmStatic
    fun locate(context: Context, path: String): Pair<UserProfile, String>? {
        val profile = RecordingStorage.loadProfile(context) ?: return null
        val root = SmbPaths.root(profile)
        if (!path.startsWith(root, ignoreCase = true)) return null
        val name = path.substring(root.length)
        return if (name.isEmpty() || '/' in name || '\\' in name || name == "..") null else profile to name
    }
}
