package live.tronix.tv.player.mpv

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.security.SecureRandom
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import live.tronix.tv.player.VodStartReport

/**
 * Loopback relay for the mpv engine. It forwards upstream bytes and
 * rewrites playlist URIs to this same relay, so the fetches they lead
 * to pass through it too.
 */
class StreamProxy(private val meter: AtomicLong, private val start: VodStartReport) {
    @Volatile private var server: ServerSocket? = null
    @Volatile private var pool: ExecutorService? = null
    // Token -> upstream URL, kept as a bounded access-order LRU. The
    // bound grows by the lines of each on-demand playlist, which is read
    // once, so none of its segments is dropped before it is played.
    // Touched from the UI and accept/serve threads, so every access
    // holds `lock`.
    private val lock = Any()
    private var kept = 0
    private val routes = object : LinkedHashMap<String, String>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean = size > MAX_ROUTES + kept
    }
    private val clients: MutableSet<Socket> = Collections.newSetFromMap(ConcurrentHashMap())
    // One active forward per route: a new request for the same token
    // cancels the one still streaming.
    private val active = ConcurrentHashMap<String, Forward>()
    private val random = SecureRandom()

    // Status of the most recent upstream error answer (>= 400); reset by clear().
    @Volatile var lastHttpStatus: Int = 0
        private set

    fun start(): Boolean {
        server?.let { return true }
        return try {
            val s = ServerSocket(0, 16, InetAddress.getByName(""))
            val ex = Executors.newCachedThreadPool { Thread(it, "tronix-mpv-relay").apply { isDaemon = true } }
            server = s
            pool = ex
            ex.execute { acceptLoop(s, ex) }
            true
        } catch (e: Exception) {
            // Log only the exception class of this TV's own loopback
            // relay — no account URL or data is involved.
            Log.w(TAG, "Relay did not start: " + e.javaClass.simpleName)
            false
        }
    }

    /** Route [url] through the relay. Returns the loopback URL, or null
        when the relay is not running. */
    fun register(url: String): String? {
        val s = server ?: return null
        val token = newToken()
        synchronized(lock) { routes[token] = url }
        return "http://127.0.0.1:${s.localPort}" + "" + token + extOf(url)
    }

    /** Drop registered routes, cancel any open pipe and close the clients. */
    fun clear() {
        synchronized(lock) { routes.clear(); kept = 0 }
        lastHttpStatus = 0
        for (forward in active.values.toList()) forward.cancel()
        active.clear()
        for (client in clients.toList()) closeQuietly(client)
    }

    fun stop() {
        clear()
        runCatching { server?.close() }
        server = null
        pool?.shutdownNow()
        pool = null
    }

    // ---- internals --------------------------------------------------------

    private fun newToken(): String {
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        val sb = StringBuilder(32)
        for (b in bytes) sb.append("".format(Locale.US, b.toInt() and 0xff))
        return sb.toString()
    }

    private fun extOf(url: String): String {
        val last = try { Uri.parse(url).lastPathSegment } catch (_: Exception) { null } ?: return ""
        val dot = last.lastIndexOf('.')
        if (dot < 0) return ""
        val ext = last.substring(dot + 1)
        return if (EXT.matches(ext)) ".${ext.lowercase(Locale.US)}" else ""
    }

    private fun acceptLoop(ss: ServerSocket, ex: ExecutorService) {
        while (!ss.isClosed) {
            val client = try { ss.accept() } catch (_: IOException) { return }
            clients.add(client)
            try {
                ex.execute { serve(client) }
            } catch (_: Exception) {
                clients.remove(client)
                closeQuietly(client)
            }
        }
    }

    private fun serve(c: Socket) {
        val forward: Forward
        try {
            c.soTimeout = 30_000
            runCatching { c.tcpNoDelay = true }
            val input = c.getInputStream()
            val requestLine = readLine(input) ?: return
            var range: String? = null
            while (true) {
                val line = readLine(input) ?: return
                if (line.isEmpty()) break
                val colon = line.indexOf(':')
                if (colon > 0 && line.substring(0, colon).trim().equals("range", ignoreCase = true)) {
                    range = line.substring(colon + 1).trim()
                }
            }
            val parts = requestLine.split(*charArrayOf())
            val out = c.getOutputStream()
            if (parts.size < 2 || (parts[0] != "GET" && parts[0] != "HEAD")) {
                respondEmpty(out, 405)
                return
            }
            val path = parts[1]
            if (!path.startsWith("")) {
                respondEmpty(out, 404)
                return
            }
            val token = path.substring(3).substringBefore('?').substringBefore('.')
            val target = synchronized(lock) { routes[token] }
            if (target == null) {
                respondEmpty(out, 404)
                return
            }
            if (parts[0] == "HEAD") {
                forward(out, target, range, true)
                return
            }
            forward = Forward(c)
            active.put(token, forward)?.cancel()
            try {
                forward(out, target, range, false, forward)
            } finally {
                active.remove(token, forward)
            }
        } catch (_: Exception) {
            return
        } finally {
            clients.remove(c)
            closeQuietly(c)
        }
    }

    private fun forward(out: OutputStream, url: String, range: String?, head: Boolean, forward: Forward? = null) {
        var url = URL(url)
        var hops = 0
        // Set once the final upstream answer is in hand: from then on the
        // client may already be receiving it, so failures send no status.
        var connection: HttpURLConnection? = null
        while (true) {
            if (forward?.cancelled == true) return
            try {
                val upstream = url.openConnection() as HttpURLConnection
                forward?.upstream = upstream
                upstream.instanceFollowRedirects = false
                upstream.connectTimeout = CONNECT_TIMEOUT_MS
                upstream.readTimeout = READ_TIMEOUT_MS
                // Ask for raw bytes so they are forwarded unchanged.
                upstream.setRequestProperty("Accept-Encoding", "identity")
                if (range != null) upstream.setRequestProperty("Range", range)
                if (head) upstream.requestMethod = "HEAD"
                val code = upstream.responseCode
                if (forward?.cancelled == true) { upstream.disconnect(); return }
                if (code in 300..399 && code != 304) {
                    val location = upstream.getHeaderField("Location")
                    upstream.disconnect()
                    if (location == null || hops >= MAX_REDIRECTS) {
                        respondEmpty(out, 502)
                        return
                    }
                    // A relative hop resolves against the current URL.
                    url = URL(url, location)
                    hops++
                    continue
                }
                connection = upstream
                if (code >= 400) {
                    lastHttpStatus = code
                    start.noteLoadError(code)
                    respondEmpty(out, code)
                    return
                }
                if (!head) start.noteOpen(hops > 0)
                val contentType = upstream.contentType
                val playlist = (contentType != null && contentType.contains("mpegurl", true)) ||
                    url.path.endsWith("", ignoreCase = true) ||
                    url.path.endsWith("", ignoreCase = true)
                if (playlist && !head) {
                    // Playlists are buffered, with a cap on the read, and
                    // rewritten so their URIs point back at this relay.
                    val raw = readCapped(upstream.inputStream, MAX_PLAYLIST_BYTES)
                    meter.addAndGet(raw.size.toLong())
                    val body = rewritePlaylist(String(raw, Charsets.UTF_8), url).toByteArray(Charsets.UTF_8)
                    val header = "HTTP/1.1 200 OK\r\n" +
                        "Content-Type: application/vnd.apple.mpegurl\r\n" +
                        "Content-Length: ${body.size}\r\n" +
                        "Connection: close\r\n\r\n"
                    out.write(header.toByteArray(Charsets.ISO_8859_1))
                    out.write(body)
                    out.flush()
                    return
                }
                // Stream verbatim. Content-Length passes through when the
                // upstream sends one; otherwise Connection: close keeps the
                // close-delimited framing valid.
                val header = StringBuilder("HTTP/1.1 ").append(code).append(' ')
                    .append(reasonOf(code)).append("\r\n")
                contentType?.let { header.append("Content-Type: ").append(it).append("\r\n") }
                upstream.getHeaderField("Content-Length")?.let { header.append("Content-Length: ").append(it).append("\r\n") }
                upstream.getHeaderField("Content-Range")?.let { header.append("Content-Range: ").append(it).append("\r\n") }
                (upstream.getHeaderField("Accept-Ranges") ?: if (code == 206) "bytes" else null)
                    ?.let { header.append("Accept-Ranges: ").append(it).append("\r\n") }
                header.append("Connection: close\r\n\r\n")
                out.write(header.toString().toByteArray(Charsets.ISO_8859_1))
                out.flush()
                if (head) return
                val body = upstream.inputStream
                val buf = ByteArray(COPY_BUFFER)
                var firstBytes = true
                while (true) {
                    val n = body.read(buf)
                    if (n < 0) break
                    if (n == 0) continue
                    meter.addAndGet(n.toLong())
                    if (firstBytes) {
                        firstBytes = false
                        start.noteBytes(SystemClock.elapsedRealtime())
                    }
                    out.write(buf, 0, n)
                }
                out.flush()
                return
            } catch (_: SocketTimeoutException) {
                safeRespond(out, 504, connection == null)
                return
            } catch (e: IOException) {
                // Upstream unreachable. The detail can embed account
                // material in the URL, so only the class is logged.
                safeRespond(out, 502, connection == null)
                if (connection == null && forward?.cancelled != true) Log.w(TAG, "Relay could not reach the server: " + e.javaClass.simpleName)
                return
            } finally {
                connection?.let { runCatching { it.disconnect() } }
            }
        }
    }

    private fun safeRespond(out: OutputStream, code: Int, beforeAnswer: Boolean) {
        if (!beforeAnswer) return
        try { respondEmpty(out, code) } catch (_: IOException) {}
    }

    // Point every URI in the playlist at this relay, including the
    // URI="..." attributes on tag lines.
    private fun rewritePlaylist(text: String, base: URL): String {
        val sb = StringBuilder(text.length + 256)
        val lines = text.split(*charArrayOf())
        if (text.contains("#EXT-X-ENDLIST")) synchronized(lock) { kept += lines.size }
        for (raw in lines) {
            val line = raw.trim()
            when {
                line.isEmpty() -> sb.append(line)
                line.startsWith("#") -> sb.append(
                    URI_ATTR.replace(line) { m -> "URI=\"${relayed(base, m.groupValues[1])}\"" },
                )
                else -> sb.append(relayed(base, line))
            }
            sb.append('\n')
        }
        return sb.toString()
    }

    // Registers the absolute http(s) form of [ref] on the relay; anything
    // else, or a relay that is not running, leaves [ref] unchanged.
    private fun relayed(base: URL, ref: String): String {
        val absolute = try { URL(base, ref) } catch (_: Exception) { return ref }
        if (absolute.protocol != "http" && absolute.protocol != "https") return ref
        return register(absolute.toString()) ?: ref
    }

    private fun respondEmpty(out: OutputStream, code: Int) {
        val resp = "HTTP/1.1 $code ${reasonOf(code)}\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
        out.write(resp.toByteArray(Charsets.ISO_8859_1))
        out.flush()
    }

    private fun reasonOf(code: Int): String = when (code) {
        200 -> ""; 206 -> "Partial Content"; 403 -> "Forbidden"; 404 -> "Not Found"
        405 -> "Method Not Allowed"; 502 -> "Bad Gateway"; 504 -> "Gateway Timeout"
        else -> "Status"
    }

    private fun readLine(input: InputStream): String? {
        val buf = ByteArrayOutputStream(128)
        while (true) {
            val b = input.read()
            if (b < 0) return if (buf.size() == 0) null else buf.toString("ISO-8859-1")
            if (b == '\n'.code) return buf.toString("ISO-8859-1")
            if (b != '\r'.code) buf.write(b)
            if (buf.size() > MAX_HEADER_LINE) return null
        }
    }

    private fun readCapped(input: InputStream, max: Int): ByteArray {
        val out = ByteArrayOutputStream(16384)
        val buf = ByteArray(16384)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            if (out.size() > max) throw IOException("playlist too large")
        }
        return out.toByteArray()
    }

    private fun closeQuietly(c: Socket) {
        try { c.close() } catch (_: IOException) {}
    }

    private class Forward(val client: Socket) {
        @Volatile var cancelled = false
        @Volatile var upstream: HttpURLConnection? = null

        fun cancel() {
            cancelled = true
            runCatching { upstream?.disconnect() }
            runCatching { client.close() }
        }
    }

    companion object {
        private const val TAG = "TronixMpvRelay"
        private const val CONNECT_TIMEOUT_MS = 8000
        private const val READ_TIMEOUT_MS = 15000
        private const val COPY_BUFFER = 65536
        private const val MAX_HEADER_LINE = 8192
        private const val MAX_PLAYLIST_BYTES = 4 * 1024 * 1024
        private const val MAX_REDIRECTS = 5
        // Bound of the route LRU.
        private const val MAX_ROUTES = 600
        private val URI_ATTR = Regex("URI=\"([^\"]+)\"")
        private val EXT = Regex("")
    }
}
