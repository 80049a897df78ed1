package recorder

import android.content.Context
import java.io.File
import java.io.IOException
import live.tronix.tv.dvr.RecordingService
import org.json.JSONArray
import org.json.JSONObject
import text.displayName
import storage.RecordingStorage as Volumes

/**
 * What starting a recording came to (a [StartResult] or a [FailureResult]); its companion keeps the
 * saved metadata of the recordings, recordings.json in app storage, and knows the recording folders.
 */
sealed class RecordingStorage {
    companion object {
        /** Held while recordings.json is read and written back. */
        @JvmField val lock = Any()

        /** Held while the network folder's password is read or written. */
        @JvmField val secretLock = Any()

        private const val FILE = "recordings.json"

        /** The saved entries; none when the file is missing or unreadable. */
        @JvmStatic
        fun readRecordings(context: Context): JSONArray = try {
            val file = File(context.filesDir, FILE)
            if (file.isFile) JSONArray(file.readText()) else JSONArray()
        } catch (e: Exception) {
            JSONArray()
        }

        /** Replaces recordings.json in one step. */
        @JvmStatic
        fun writeRecordings(context: Context, recordings: JSONArray) {
            val tmp = File(context.filesDir, "$FILE.tmp")
            tmp.writeText(recordings.toString())
            if (!tmp.renameTo(File(context.filesDir, FILE))) throw IOException("recordings not saved")
        }

        /** Applies [change] to each saved entry and saves them all, under the lock. */
        @JvmStatic
        fun updateRecordings(context: Context, change: (JSONObject) -> Unit) = synchronized(lock) {
            val saved = readRecordings(context)
            for (i in 0 until saved.length()) saved.optJSONObject(i)?.let(change)
            writeRecordings(context, saved)
        }

        /** The volumes, each with its recordings folder. */
        @JvmStatic
        fun volumes(context: Context): ArrayList<VolumeInfo> = ArrayList(Volumes.listVolumes(context).map(::VolumeInfo))

        @JvmStatic
        fun isRecording(id: String): Boolean = RecordingService.recordings[id]?.finished == false

        /** Whether [file] lies in the recordings folder of a volume. */
        @JvmStatic
        fun isInVolume(context: Context, file: File): Boolean {
            val path = file.canonicalPath
            return volumes(context).any { path.startsWith(it.dir.canonicalPath + File.separator) }
        }

        /** A file name made from [name]: no path or reserved characters, at most 120 long, ending in .ts. */
        @JvmStatic
        fun sanitize(name: String): String {
            val base = displayName(name.trim()).map { if (it < ' ' || it in "\\/:*?\"<>|") '_' else it }
                .joinToString("").trim().trim('.').take(120).trim()
            return (base.ifEmpty { "Recording" }) + ".ts"
        }

        /** [name], or "name (2).ts" and on while [taken]. */
        fun freeName(name: String, taken: (String) -> Boolean): String {
            var candidate = name
            var n = 2
            while (taken(candidate)) candidate = "${name.removeSuffix(".ts")} (${n++}).ts"
            return candidate
        }

        /** The list entry of a saved recording whose drive is not there. */
        @JvmStatic
        fun missingEntry(path: String, saved: JSONObject): JSONObject {
            val startedAt = saved.optLong("startedAt")
            val endedAt = saved.optLong("endedAt")
            val entry = JSONObject()
                .put("id", saved.optString("id").ifEmpty { path })
                .put("name", displayName(File(path).name))
                .put("channel", saved.optString("channel"))
                .put("path", path)
                .put("playUrl", "")
                .put("bytes", saved.optLong("bytes"))
                .put("startedAt", startedAt)
                .put("durationSec", if (startedAt > 0 && endedAt > startedAt) (endedAt - startedAt) / 1000 else 0L)
                .put("recording", false)
                .put("volumeId", saved.optString("volumeId"))
                .put("volumeLabel", saved.optString("volumeLabel"))
                .put("removable", true)
                .put("available", false)
            saved.optString("note").takeIf { it.isNotEmpty() }?.let { entry.put("note", it) }
            return entry
        }

        /** The saved network folder, if any; its password is in the secure store. */
        @JvmStatic
        fun loadProfile(context: Context): UserProfile? {
            val o = JSONObject(profiles(context).getString("profile", null) ?: return null)
            return UserProfile(o.getString("host"), o.getInt("port"), o.getString("share"), o.getString("folder"),
                o.getString("domain"), o.getString("user"), o.getString("label"))
        }

        /** Keeps [profile] as the network folder; null forgets it. */
        @JvmStatic
        fun saveProfile(context: Context, profile: UserProfile?) {
            val json = profile?.let {
                JSONObject().put("host", it.host).put("port", it.port).put("share", it.share).put("folder", it.folder)
                    .put("domain", it.domain).put("user", it.user).put("label", it.label).toString()
            }
            profiles(context).edit().putString("profile", json).commit()
        }

        private fun profiles(context: Context) = context.applicationContext.getSharedPreferences("tronix_netfolder", 0)

        /** The saved entries of recordings in a network folder. */
        @JvmStatic
        fun netEntries(context: Context): ArrayList<JSONObject> {
            val saved = readRecordings(context)
            return ArrayList((0 until saved.length()).mapNotNull { saved.optJSONObject(it) }
                .filter { it.optBoolean("net") || it.optString("path").startsWith("smb://", ignoreCase = true) })
        }
    }
}

/** A recording that started: its id, shown name and the label of its drive. */
class StartResult(@JvmField val id: String, @JvmField val name: String, @JvmField val volumeLabel: String) : RecordingStorage()

/** A recording that could not start, with the message the user is shown. */
class FailureResult(@JvmField val message: String) : RecordingStorage()
