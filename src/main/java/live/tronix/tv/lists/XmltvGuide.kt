package live.tronix.tv.lists

import android.util.Xml
import java.io.BufferedInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Reads an XMLTV guide from an http(s) address, plain or gzip, and hands on each programme in
 * document order. Times are in epoch seconds; a time without a zone is UTC.
 */
object XmltvGuide {
    /** The most bytes read from the server, compressed or not. */
    const val MAX_BYTES = 512L * 1024 * 1024

    /** One programme of the guide. [zoned] is true when a time carried a zone other than UTC. */
    class Programme(
        val channel: String,
        val start: Long,
        val stop: Long,
        val title: String,
        val category: String?,
        val zoned: Boolean,
    )

    /** Carries the HTTP status code the guide server answered with. */
    class HttpStatus(code: Int) : IOException("HTTP $code") {
        @JvmField val statusCode = code
    }

    /** The response is not an XMLTV document. */
    class NotXmltv : IOException("not XMLTV")

    /** The guide is too large. */
    class TooLarge : IOException("too large")

    /** The feed ended with the document still open. */
    class Truncated : IOException("guide cut off")

    /**
     * Reads the guide at [url]; [onProgramme] answers false to stop reading. Answers the HTTP
     * status and the bytes read from the server.
     */
    fun read(url: String, connectTimeout: Int, readTimeout: Int, onProgramme: (Programme) -> Boolean): Pair<Int, Long> {
        val u = URL(url)
        if (u.protocol != "http" && u.protocol != "https") throw IllegalArgumentException("http(s) only")
        val conn = u.openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = connectTimeout
            conn.readTimeout = readTimeout
            val status = conn.responseCode
            if (status !in 200..299) throw HttpStatus(status)
            if (conn.contentLengthLong > MAX_BYTES) throw TooLarge()
            val counted = Counted(conn.inputStream)
            BufferedInputStream(counted).use { raw ->
                raw.mark(2)
                val gzip = raw.read() == 0x1f && raw.read() == 0x8b
                raw.reset()
                parse(if (gzip) GZIPInputStream(raw) else raw, onProgramme)
            }
            return status to counted.count
        } finally {
            conn.disconnect()
        }
    }

    private fun parse(input: InputStream, onProgramme: (Programme) -> Boolean) {
        val parser = Xml.newPullParser()
        parser.setInput(input, null)
        var started = false
        try {
            if (parser.nextTag() != XmlPullParser.START_TAG || parser.name != "tv") throw NotXmltv()
            started = true
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.END_TAG && parser.depth == 1) return
                if (parser.eventType != XmlPullParser.START_TAG || parser.name != "programme") continue
                val channel = parser.getAttributeValue(null, "channel").orEmpty()
                val start = time(parser.getAttributeValue(null, "start"))
                val stop = time(parser.getAttributeValue(null, "stop"))
                var title = ""
                var category: String? = null
                val depth = parser.depth
                while (!(parser.next() == XmlPullParser.END_TAG && parser.depth == depth)) {
                    if (parser.eventType == XmlPullParser.END_DOCUMENT) throw Truncated()
                    if (parser.eventType != XmlPullParser.START_TAG) continue
                    when (parser.name) {
                        "title" -> if (title.isEmpty()) title = parser.nextText().trim()
                        "category" -> if (category == null) category = parser.nextText().trim()
                    }
                }
                if (channel.isEmpty() || start == null || stop == null || stop.first <= start.first) continue
                if (!onProgramme(Programme(channel, start.first, stop.first, title, category, start.second || stop.second))) return
            }
            throw Truncated()
        } catch (e: XmlPullParserException) {
            // A guide that breaks off at the end of the feed is cut off; anything else is not XMLTV.
            throw if (started && input.read() == -1) Truncated() else NotXmltv()
        } catch (e: EOFException) {
            // A gzip guide that breaks off ends its stream this way.
            throw Truncated()
        }
    }

    private val TIME = Regex("^(\\d{14})\\s*([+-]\\d{4})?")

    /** "20240101120000 +0100" → epoch seconds, and whether a zone other than UTC was given. */
    private fun time(value: String?): Pair<Long, Boolean>? {
        val m = TIME.find(value?.trim() ?: return null) ?: return null
        val d = m.groupValues[1]
        val zone = m.groupValues[2]
        val offsetSec = if (zone.isEmpty()) 0 else
            (if (zone[0] == '-') -1 else 1) * (zone.substring(1, 3).toInt() * 3600 + zone.substring(3, 5).toInt() * 60)
        val local = java.time.LocalDateTime.of(
            d.substring(0, 4).toInt(), d.substring(4, 6).toInt(), d.substring(6, 8).toInt(),
            d.substring(8, 10).toInt(), d.substring(10, 12).toInt(), d.substring(12, 14).toInt(),
        ).toEpochSecond(java.time.ZoneOffset.UTC)
        return (local - offsetSec) to (offsetSec != 0)
    }

    /** Counts the bytes read and refuses more than [MAX_BYTES]. */
    private class Counted(private val src: InputStream) : java.io.FilterInputStream(src) {
        var count = 0L
        override fun read(): Int = super.read().also { if (it >= 0) add(1) }
        override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { if (it > 0) add(it.toLong()) }
        private fun add(n: Long) {
            count += n
            if (count > MAX_BYTES) throw TooLarge()
        }
    }
}
