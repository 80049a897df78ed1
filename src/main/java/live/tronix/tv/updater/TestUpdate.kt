package live.tronix.tv.updater

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import javax.net.ssl.SSLException

/**
 * Update rules that work on names, bytes and files. Network access goes
 * through [Http], so every rule can run without a device.
 */
object TestUpdate {

    // ---- magnitude ----
    private const val MB = 1024L * 1024L

    // ---- prefs and limits ----
    const val PREFS = "tronix_updater"
    const val RELAUNCH_UNTIL = "relaunch_until"
    const val RELAUNCH_WINDOW_MS = 15 * 60 * 1_000L
    const val MAX_REDIRECTS = 6
    const val MAX_JSON_BYTES = 64 * 1024
    const val SPACE_MARGIN = 20 * 1024 * 1024L
    const val APK_MIME = "application/vnd.android.package-archive"

    // ---- https only, with no whitespace anywhere in the address ----
    fun isHttps(url: String?): Boolean {
        val s = url?.trim() ?: return false
        return s.length > 8 && s.startsWith("https://", ignoreCase = true) && s.none { it.isWhitespace() }
    }

    // ---- appends the time in seconds so caches don't serve an old copy ----
    fun cacheBusted(url: String, nowMs: Long): String =
        "$url${if (url.contains('?')) '&' else '?'}t=${nowMs / 1000}"

    // ---- the file names, one codifier both ways ----
    // Only "tronix-<code>.apk" and "tronix-<code>.part" with up to nine digits
    // are read back as a code.
    private val NAME = Regex("""^tronix-(\d{1,9})\.(apk|part)$""")
    fun apkName(code: Int) = "tronix-$code.apk"
    fun partName(code: Int) = "tronix-$code.part"
    /**
     * Nine digits always fit in an Int, so a matching name always yields a code.
     */
    fun codeOf(name: String): Int? =
        NAME.find(name)?.groupValues?.get(1)?.toIntOrNull()

    // ---- percent of a known size, or -1 when the size is unknown ----
    fun percent(done: Long, total: Long): Int =
        if (total > 0) ((done * 100) / total).toInt().coerceIn(0, 100) else -1

    // ---- the ZIP magic ----
    fun looksLikeApk(head: ByteArray): Boolean =
        head.size >= 4 && head[0] == 0x50.toByte() && head[1] == 0x4B.toByte() &&
            head[2] == 0x03.toByte() && head[3] == 0x04.toByte()

    // ---- everything but a newer download worth keeping is stale ----
    // A name newer than [current] survives when no keeper is named or when it
    // is the keeper; every other name, ours or not, is returned.
    fun stale(names: List<String>, current: Int, keep: Int? = null): List<String> = names
        .filterNot { n ->
            val c = codeOf(n) ?: return@filterNot false
            // A name that is not ours returns false here, so filterNot keeps it as stale. For
            // example, with current 10 and keep 12, "tronix-11.apk" is stale and "tronix-12.apk"
            // is not.
            c > current && (keep == null || c == keep)
        }

    // ---- the newest non-empty APK above [current], or the wanted one ----
    fun readyApk(dir: File, current: Int, wanted: Int? = null): File? {
        // A missing or unreadable folder gives null rather than an empty list.
        val names = dir.list() ?: return null
        val codes = names
            .filter { it.endsWith(".apk") }
            .mapNotNull { codeOf(it) }
            .filter { it > current }
        // A wanted code must also be above current, or nothing is returned.
        val code = if (wanted != null) codes.firstOrNull { it == wanted }
        else codes.maxOrNull()
        return code?.let { File(dir, apkName(it)) }
            ?.takeIf { it.isFile && it.length() > 0 }
    }

    // ---- SHA-256, block by block, never the whole image ----
    fun sha256Of(file: File): String {
        val sha = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val len = input.read(buf)
                if (len < 0) break
                sha.update(buf, 0, len)
            }
        }
        // Each byte becomes two lower-case hex digits, giving the 64-character form that sha256Or
        // accepts.
        return sha.digest().joinToString("") { "%02x".format(it) }
    }

    // A trimmed, lower-case SHA-256 in hex, or null when it isn't one.
    fun sha256Or(value: String?): String? = value?.trim()?.lowercase()
        ?.takeIf { it.matches(Regex("^[0-9a-f]{64}$")) }

    // ================= the transfer =================

    /** A failure named by a short code and a readable message. */
    class Failure(val code: String, message: String) : IOException(message)

    /** One open response; the caller owns it until it is closed. */
    interface Answer : Closeable {
        val code: Int
        val length: Long
        fun header(name: String): String?
        fun body(): InputStream
    }

    /** The only way to reach a file on the other side. */
    fun interface Http {
        /** Opens one request to [url]; redirects are left to [follow]. */
        fun open(url: String): Answer
    }

    /** Opens [url] and walks the redirects itself so every hop must be https. */
    fun follow(url: String, http: Http): Answer {
        var target = url
        // The range is inclusive, so up to seven requests are made. A redirect on the last one
        // ends the loop and reaches the "too many redirects" failure.
        for (hop in 0..MAX_REDIRECTS) {
            if (!isHttps(target)) throw Failure("BAD_URL", "Not an https address")
            val answer = http.open(target)
            // The caller never receives this answer if reading its code throws, so it is closed
            // here first.
            val code = try {
                answer.code
            } catch (e: Throwable) {
                answer.close()
                throw e
            }
            when (code) {
                in 300..399 -> {
                    val where = answer.header("Location")
                    answer.close()
                    if (where.isNullOrBlank()) throw Failure("HTTP_$code", "A redirect with no address")
                    // A relative Location is resolved against the current address. The next pass
                    // checks the result, so a redirect to plain http fails there.
                    target = URL(URL(target), where.trim()).toString()
                }
                in 200..299 -> return answer
                else -> {
                    answer.close()
                    throw Failure("HTTP_$code", "HTTP $code")
                }
            }
        }
        throw Failure("TOO_MANY_REDIRECTS", "Too many redirects")
    }

    /** Reads a small body of at most [max] bytes. */
    fun readSmall(url: String, http: Http, max: Int = MAX_JSON_BYTES): ByteArray =
        follow(url, http).use { answer ->
            if (answer.length > max) throw Failure("BAD_JSON", "Too big for an update file")
            answer.body().use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(8 * 1024)
                while (true) {
                    val len = input.read(buf)
                    if (len < 0) break
                    out.write(buf, 0, len)
                    // This check holds even when the length header is missing or wrong. At most
                    // max plus one buffer of bytes is held before it fails.
                    if (out.size() > max) throw Failure("BAD_JSON", "Too big for an update file")
                }
                out.toByteArray()
            }
        }

    /**
     * Streams [url] into [dir] as `tronix-<code>.part` and only on success into
     * `tronix-<code>.apk`. A download of known size is refused when [freeBytes]
     * reports less than [spaceNeeded]; a body that doesn't start like an APK or
     * stops short of its size fails, and the part file is removed.
     */
    fun download(
        url: String, dir: File, code: Int, http: Http,
        freeBytes: (File) -> Long = { it.usableSpace },
        progress: (percent: Int, doneBytes: Long, size: Long) -> Unit,
    ): File {
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("Couldn't make the updates folder")
        val part = File(dir, partName(code))
        val apk = File(dir, apkName(code))
        follow(url, http).use { answer ->
            val size = answer.length
            // A leftover part file from an earlier attempt is removed so its bytes never mix with
            // this body.
            part.delete()
            // Only a known size is checked. For example, a 50 MiB image needs 2 × 50 + 20 = 120
            // MiB free.
            if (size > 0 && freeBytes(dir) < spaceNeeded(size))
                throw Failure("NO_SPACE", "Not enough free space")
            try {
                var last = percent(0, size)
                progress(last, 0L, size)
                answer.body().use { input ->
                    var head = ByteArray(0)
                    var mark = 0L
                    var done = 0L
                    part.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val len = input.read(buf)
                            if (len < 0) break
                            if (len == 0) continue
                            // The first read may return fewer than four bytes, so the header is
                            // gathered across reads. A bad header throws before that chunk is
                            // written.
                            if (head.size < 4) {
                                val need = minOf(4 - head.size, len)
                                val more = ByteArray(head.size + need)
                                System.arraycopy(head, 0, more, 0, head.size)
                                System.arraycopy(buf, 0, more, head.size, need)
                                head = more
                                if (head.size == 4 && !looksLikeApk(head))
                                    throw Failure("BAD_APK", "Not an APK")
                            }
                            out.write(buf, 0, len)
                            done += len
                            val pct = percent(done, size)
                            if (pct >= 0) {
                                // Progress is reported only when the whole percent changes, so
                                // there are at most 101 calls.
                                if (pct != last) {
                                    last = pct; progress(pct, done, size)
                                }
                            } else {
                                // No size promised: still be heard, once a megabyte
                                if (done / MB != mark) {
                                    mark = done / MB; progress(-1, done, size)
                                }
                            }
                        }
                    }
                    // This covers a body that ended before four bytes arrived, including an empty
                    // one.
                    if (head.size < 4) throw Failure("BAD_APK", "Not an APK")
                    // Too many bytes fail here as well as too few.
                    if (size > 0 && done != size)
                        throw Failure("INCOMPLETE", "The download stopped early")
                }
            } catch (e: Throwable) {
                // Any failure, including one thrown by the progress callback, leaves no part file
                // behind.
                part.delete()
                throw e
            }
        }
        // renameTo may fail when the target already exists, so an older copy of the same code is
        // removed first.
        apk.delete()
        if (!part.renameTo(apk)) {
            part.delete()
            throw IOException("Couldn't save the download")
        }
        return apk
    }

    /** Only a higher version code than the installed one is an update. */
    fun isNewer(remoteCode: Int, current: Int): Boolean = remoteCode > current

    /**
     * A crash may relaunch only while [now] is before [until] and [until] lies
     * no more than [RELAUNCH_WINDOW_MS] ahead.
     */
    fun shouldRelaunch(until: Long, now: Long): Boolean =
        until > now && until - now <= RELAUNCH_WINDOW_MS

    /** Room for the new image beside the old one, plus a margin. */
    fun spaceNeeded(apkBytes: Long): Long = 2 * apkBytes + SPACE_MARGIN

    /** The short code reported for a failure. */
    fun codeFor(t: Throwable): String = when (t) {
        is Failure -> t.code
        is UnknownHostException, is ConnectException,
        is NoRouteToHostException, is SocketTimeoutException -> "OFFLINE"
        is SSLException -> "TLS"
        else -> when {
            // Errors without a typed cause are classified by their message text.
            t.message?.contains("ENOSPC") == true ||
                t.message?.contains("No space left", ignoreCase = true) == true -> "NO_SPACE"
            else -> "FAILED"
        }
    }
}
