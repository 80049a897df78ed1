package recorder

import java.io.File
import java.net.HttpURLConnection

/** One recording: the stream at [url] written into [file]; [endsAt] is 0 when it has no end. */
class RecordingEntry(
    @JvmField val id: String,
    @JvmField val url: String,
    @JvmField val channel: String,
    @JvmField val file: File,
    @JvmField val startedAt: Long,
    @JvmField val endsAt: Long,
    @JvmField val scheduled: Boolean,
) {
    /** Shown instead of the file's name, when set. */
    @JvmField var name: String? = null
    @Volatile @JvmField var bytes = 0L
    @Volatile @JvmField var finished = false
    @Volatile @JvmField var stopped = false

    /** Why the recording ended before it was meant to; kept in the saved metadata. */
    @Volatile @JvmField var note: String? = null
    @Volatile @JvmField var connection: HttpURLConnection? = null

    /** Ends the recording; a [reason] becomes its note. */
    fun stop(reason: String?) {
        if (reason != null) note = reason
        stopped = true
        connection?.disconnect()
    }
}
