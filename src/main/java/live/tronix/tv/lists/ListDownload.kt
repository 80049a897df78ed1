package live.tronix.tv.lists

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Streams a list to disk through [JsonListFilter], keeping only the fields named in `keep`.
 * Throws [FileTrouble] when the cache file cannot be created or written to;
 * other I/O failures surface as a plain [IOException].
 */
internal object ListDownload {

    class Result(
        val status: Int,
        val file: File?, // null when the status is not 2xx (no file was written)
        val bytes: Long,
        val items: Int,
    )

    /** Local cache file could not be created or written — mapped to a dedicated JS error code. */
    class FileTrouble(cause: IOException) : IOException(cause)

    @Suppress("ThrowsCount")
    fun fetch(
        url: String,
        connectTimeout: Int,
        readTimeout: Int,
        keep: Set<String>?,
        dir: File,
    ): Result {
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
            if (status !in 200..299) return Result(status, null, 0, 0)
            dir.mkdirs()
            // Creating the file after the status check means a failed request never leaves a
            // staged file behind.
            val file = disk { File.createTempFile("list-", ".json", dir) }
            try {
                var items = -1
                // The network stream is not wrapped, so read failures stay plain IOExceptions and
                // only writes through DiskOut become FileTrouble.
                conn.inputStream.use { raw ->
                    DiskOut(disk { FileOutputStream(file) }).use { out ->
                        items = JsonListFilter(keep).copy(raw, out)
                    }
                }
                // The length is read after both streams are closed, so it counts every flushed
                // byte.
                return Result(status, file, file.length(), items)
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

    // Disk writes throw FileTrouble; network reads keep a raw IOException.
    private class DiskOut(private val out: java.io.OutputStream) : java.io.OutputStream() {
        override fun write(b: Int) = disk { out.write(b) }
        override fun write(b: ByteArray, off: Int, len: Int) = disk { out.write(b, off, len) }
        override fun flush() = disk { out.flush() }
        override fun close() = disk { out.close() }
    }
}
