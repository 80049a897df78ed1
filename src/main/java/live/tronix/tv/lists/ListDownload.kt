package live.tronix.tv.lists

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import guide.ListResult

/**
 * Streams a list to disk through [JsonListFilter], keeping only the fields named in `keep`.
 * Throws [FileTrouble] when the cache file cannot be created or written to;
 * other I/O failures surface as a plain [IOException]. A positive `maxBytes` caps what is
 * written: past it the download fails with [TooLarge], or with `keepPartial` stops and keeps
 * what was written, marked cut.
 */
internal object ListDownload {

    /** Local cache file could not be created or written — mapped to a dedicated JS error code. */
    class FileTrouble(cause: IOException) : IOException(cause)

    /** The list is larger than the bytes allowed for it. */
    class TooLarge : IOException("too large")

    @Suppress("ThrowsCount")
    @JvmStatic
    fun download(
        url: String,
        connectTimeout: Int,
        readTimeout: Int,
        keep: Set<String>?,
        dir: File,
        maxBytes: Long,
        keepPartial: Boolean,
    ): ListResult {
        val u = URL(url)
        /**
         * Only http and https are accepted, so schemes like file: or jar: fail here before any
         * connection is opened.
         */
        if (u.protocol != "http" && u.protocol != "https") throw IllegalArgumentException("http(s) only")
        val conn = u.openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "GET"
                this.connectTimeout = connectTimeout
                this.readTimeout = readTimeout
                instanceFollowRedirects = true
                allowUserInteraction = false
                setRequestProperty("Accept", "application/json")
                // Advertise the device locale.
                acceptLanguage()?.let { setRequestProperty("Accept-Language", it) }
            }
            val status = conn.responseCode
            // A non-2xx status returns before any file is created, so the caller gets a null file
            // with zero bytes and items.
            if (status !in 200..299) return ListResult(status, null, 0, 0, false)
            dir.mkdirs()
            // Creating the file after the status check means a failed request never leaves a
            // staged file behind.
            val file = disk { File.createTempFile("list-", ".json", dir) }
            try {
                var items = -1
                var cut = false
                // The network stream is not wrapped, so read failures stay plain IOExceptions and
                // only writes through DiskOut become FileTrouble.
                conn.inputStream.use { raw ->
                    DiskOut(disk { FileOutputStream(file) }, maxBytes).use { out ->
                        try {
                            items = JsonListFilter(keep).copy(raw, out)
                        } catch (full: TooLarge) {
                            if (!keepPartial) throw full
                            cut = true
                        }
                    }
                }
                // The length is read after both streams are closed, so it counts every flushed
                // byte.
                return ListResult(status, file, file.length(), items, cut)
            } catch (t: Throwable) {
                // Any failure, including FileTrouble, deletes the partial file before the original
                // error is rethrown.
                file.delete()
                throw t
            }
        } finally {
            // Runs on every path, including the early non-2xx return.
            conn.disconnect()
        }
    }

    // Attribute any IOException raised while creating or writing the cache file as file trouble.
    private inline fun <T> disk(block: () -> T): T =
        try {
            block()
        } catch (e: IOException) {
            throw FileTrouble(e)
        }

    /** Builds an `Accept-Language` value from the default locale; null when the locale has no language. */
    private fun acceptLanguage(): String? {
        val locale = Locale.getDefault()
        val lang = locale.language
        if (lang.isEmpty()) return null
        val country = locale.country
        val specific = if (country.isNotEmpty()) "$lang-$country," else ""
        // For example, en_US gives "en-US,en;q=0.5", and a locale with only a language gives
        // "en;q=0.5".
        return specific + lang + ";q=0.5"
    }

    // Disk writes throw FileTrouble; network reads keep a raw IOException. Past a positive
    // maxBytes it writes what still fits and throws TooLarge.
    private class DiskOut(private val out: java.io.OutputStream, private val maxBytes: Long) : java.io.OutputStream() {
        private var written = 0L
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
        override fun write(b: ByteArray, off: Int, len: Int) {
            val room = if (maxBytes > 0) minOf(len.toLong(), maxBytes - written).toInt() else len
            disk { out.write(b, off, room) }
            written += room
            if (room < len) throw TooLarge()
        }
        override fun flush() = disk { out.flush() }
        override fun close() = disk { out.close() }
    }
}
