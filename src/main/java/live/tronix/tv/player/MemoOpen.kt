package live.tronix.tv.player

import androidx.media3.datasource.HttpDataSource
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException

/**
 * Opens a request, reusing the memoised direct address while it still answers as the same
 * file, and otherwise opening the original address. When the original lands somewhere else,
 * that landed address is remembered for the next request.
 *
 * The transport is abstracted behind [Http].
 */
object MemoOpen {
    /** The transport used to open a request and read its answer. */
    interface Http {
        /** Open [address]; return the declared length. Throws on failure. */
        @Throws(HttpDataSource.HttpDataSourceException::class)
        fun open(address: String): Long
        /** The address the last [open] landed on, when known. */
        fun landed(): String?
        fun responseCode(): Int
        fun header(name: String): String?
        @Throws(HttpDataSource.HttpDataSourceException::class)
        fun close()
    }

    /**
     * Open the request, preferring [memo]'s direct address only when it still answers as the
     * same file. [onDirect] fires with the outcome of every direct attempt; a direct that
     * answered as a different file or failed turns the memo off.
     */
    @Throws(HttpDataSource.HttpDataSourceException::class)
    fun open(memo: RedirectMemo, original: String, position: Long, http: Http, onDirect: (Boolean) -> Unit): Long {
        // directFor yields null once the memo is off or has no entry, so every later request goes
        // straight to the original address.
        memo.directFor(original)?.let { direct ->
            try {
                val length = http.open(direct)
                val code = http.responseCode()
                // The total is -1 when the answer does not prove a size by itself; sameFile then
                // decides from the code and position alone.
                val total = RedirectMemo.totalOf(code, http.header("Content-Range"), http.header("Content-Length"))
                if (RedirectMemo.sameFile(code, position, total, memo.totalFor(original))) {
                    onDirect(true)
                    return length
                }
                closeQuietly(http)            // a different file answered
            } catch (e: IOException) {
                // An interrupted attempt is a stop, not a property of the direct address:
                // it is rethrown instead of turning the memo off.
                closeQuietly(http)
                // Any other IOException falls through: the memo is turned off and the original
                // address is opened instead of failing the request.
                if (isInterrupted(e)) throw e
            }
            memo.off()                        // a failed direct is never retried
            onDirect(false)
        }
        val length = http.open(original)
        // Landing on the original address means no redirect happened, so nothing is remembered.
        http.landed()?.takeIf { it != original }?.let {
            memo.remember(original, it, RedirectMemo.totalOf(http.responseCode(), http.header("Content-Range"), http.header("Content-Length")))
        }
        return length
    }

    private fun closeQuietly(http: Http) {
        // A failing close is ignored so that opening the original address still happens.
        try { http.close() } catch (_: IOException) {}
    }

    /**
     * Whether [t] or one of its first causes is an interruption (a socket timeout does not
     * count), or the current thread is interrupted.
     */
    private fun isInterrupted(t: Throwable?): Boolean {
        var cur: Throwable? = t
        var depth = 0
        // The cap of 8 bounds the walk through the cause chain, including a chain whose causes
        // loop back.
        while (cur != null && depth++ < 8) {
            // SocketTimeoutException extends InterruptedIOException but is a timeout, not a stop.
            if (cur is InterruptedIOException && cur !is SocketTimeoutException) return true
            cur = cur.cause
        }
        // The thread's interrupted flag is only read here, not cleared.
        return Thread.currentThread().isInterrupted
    }
}
