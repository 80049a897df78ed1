package live.tronix.tv.player

/**
 * Remembers where an original address was redirected to, together with the total file size
 * seen at that time, so later requests can go to the direct address while it still answers
 * as the same file.
 */
class RedirectMemo {
    private class Entry(val target: String, val totalBytes: Long)
    /**
     * Insertion order makes keys.first() the oldest entry.
     */
    private val entries = LinkedHashMap<String, Entry>()
    /**
     * The memo starts disabled; nothing is stored until reset(true).
     */
    private var enabled = false

    @Synchronized
    fun reset(enabled: Boolean) {
        this.enabled = enabled
        entries.clear()
    }

    /** The memoised direct address for [original], or null when disabled or unknown. */
    @Synchronized
    fun directFor(original: String): String? = if (enabled) entries[original]?.target else null

    /** The total size remembered for [original], or -1 when unknown. */
    @Synchronized
    fun totalFor(original: String): Long = entries[original]?.totalBytes ?: -1L

    /** The request for [original] landed on [target] with [totalBytes]. */
    @Synchronized
    fun remember(original: String, target: String, totalBytes: Long) {
        if (!enabled || target == original) return
        // Only http(s) targets are remembered.
        if (!target.startsWith("http://") && !target.startsWith("https://")) return
        // Removing first moves a refreshed entry to the end; a plain put would keep its old place
        // and let it be evicted early.
        entries.remove(original)
        entries[original] = Entry(target, totalBytes)
        // Keep at most MAX_ENTRIES, dropping the oldest.
        while (entries.size > MAX_ENTRIES) entries.remove(entries.keys.first())
    }

    @Synchronized
    fun off() {
        enabled = false
        entries.clear()
    }

    companion object {
        private const val MAX_ENTRIES = 4

        /** The total of a `Content-Range: bytes s-e/T` header, or -1 when not provided. */
        fun contentRangeTotal(value: String?): Long =
            value?.trim()?.substringAfterLast('/', "")?.trim()?.toLongOrNull()?.takeIf { it > 0L } ?: -1L

        /** The total size an answer proves by itself, or -1 when it does not. */
        fun totalOf(code: Int, contentRange: String?, contentLength: String?): Long = when (code) {
            // A 200 sends the whole file, so its length is the total; a 206's length covers only
            // the range, so the total comes from Content-Range.
            200 -> contentLength?.trim()?.toLongOrNull()?.takeIf { it > 0L } ?: -1L
            206 -> contentRangeTotal(contentRange)
            else -> -1L
        }

        /**
         * Whether an answer with [code] and [answerTotal] is the same file as the one with
         * [knownTotal]. A resumed request ([position] > 0) needs a 206 with a known, matching
         * total; a request from zero only fails on two known totals that differ.
         */
        fun sameFile(code: Int, position: Long, answerTotal: Long, knownTotal: Long): Boolean = when {
            code !in 200..299 -> false
            // For example, resuming at 5000 and getting a 200 is rejected, because a 200 restarts
            // at byte zero.
            position > 0L -> code == 206 && knownTotal > 0L && answerTotal == knownTotal
            else -> knownTotal <= 0L || answerTotal <= 0L || answerTotal == knownTotal
        }
    }
}
