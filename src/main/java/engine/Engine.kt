package engine

import android.content.Context
import java.io.File

/** One saved download: where it goes, how far it is, and what the web app keeps with it. */
data class DownloadEntry(
    val id: String,
    val key: String,
    val title: String,
    val ext: String,
    val dir: String,
    val volumeId: String,
    val volumeLabel: String,
    val removable: Boolean,
    val line: String,
    val status: String,
    val reason: String,
    val bytes: Long,
    val total: Long,
    val addedAt: Long,
    val doneAt: Long,
    val attempts: Int,
    val retryAt: Long,
    val meta: String,
    val expected: Long,
    val locked: Boolean,
) {
    fun finalFile() = File(dir, "$id.$ext")
    fun partialFile() = File(dir, "$id.$ext.part")
}

object DownloadRules {
    /** A download the service still has to work on: waiting, cut off while it ran, or failed and to be tried again. */
    fun needsResume(entry: DownloadEntry) =
        entry.status == "queued" || entry.status == "running" || (entry.status == "failed" && entry.retryAt > 0)
}

object FileExts {
    /** A short lower-case extension of letters and digits; "mp4" when none is usable. */
    fun sanitize(ext: String?): String =
        ext?.trim()?.trimStart('.')?.lowercase()?.takeIf { it.matches(Regex("[a-z0-9]{1,5}")) } ?: "mp4"
}

/** What a running download is told to do when it stops. */
enum class JobAction { PAUSE, HOLD, DELETE }

/** The source address of each download, kept apart from the list in app-private preferences. */
object SourceUrls {
    private const val PREFS = "tronix_download_sources"
    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    fun put(context: Context, id: String, url: String) = prefs(context).edit().putString(id, url).commit()
    fun get(context: Context, id: String): String? = prefs(context).getString(id, null)
    fun forget(context: Context, id: String) = prefs(context).edit().remove(id).commit()
}
