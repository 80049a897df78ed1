/*
 * Drives the TronixLists plugin through the bridge as the web page would, against a local HTTP
 * server whose answers each test sets in [routes]. The tests cover list downloads that keep only
 * the named fields, byte caps and refused answers, guide downloads filtered by channel and time
 * window, and stored panel guides that are read, described and dropped by key. The /slow.xml route
 * stalls halfway until [release] opens, so a test can call the plugin while another download is
 * still in flight. [stop] opens it before the server stops.
 */
package live.tronix.tv.lists

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.sun.net.httpserver.HttpServer
import live.tronix.tv.MainActivity
import live.tronix.tv.host.Device
import live.tronix.tv.host.WebApp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class TronixListsPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each path the server answers, with its status and raw body. [serve] fills it, or a test sets
     * it directly, and any other path gets 404.
     */
    private val routes = HashMap<String, Pair<Int, ByteArray>>()
    /**
     * halfSent opens once /slow.xml has sent its first 200 bytes. release lets the rest go, and
     * the handler gives up waiting after 10 s.
     */
    private val halfSent = CountDownLatch(1)
    private val release = CountDownLatch(1)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            if (ex.requestURI.path == "/slow.xml") {
                // The full guide length is declared up front, so the client keeps reading across
                // the pause until every byte has arrived.
                ex.sendResponseHeaders(200, guide.length.toLong())
                ex.responseBody.use { it.write(guide.toByteArray(), 0, 200); it.flush(); halfSent.countDown(); release.await(10, TimeUnit.SECONDS); it.write(guide.toByteArray(), 200, guide.length - 200) }
                return@createContext
            }
            // An unknown path answers 404 with an empty body. An empty body sends length -1,
            // meaning no body at all, while any other body sends its exact size.
            val (status, body) = routes[ex.requestURI.path] ?: (404 to ByteArray(0))
            // A negative status stands for a guide that claims more bytes than any guide may have.
            ex.sendResponseHeaders(if (status < 0) 200 else status, if (status < 0) 600L * 1024 * 1024 else if (body.isEmpty()) -1 else body.size.toLong())
            // A client that hangs up early, or a body shorter than its declared length, can make
            // the write or the close throw. runCatching keeps that from ending the handler with an
            // error.
            runCatching { ex.responseBody.use { it.write(body) } }
        }
        start()
    }
    private lateinit var web: WebApp

    @Before
    fun setUp() {
        // Sets up the device parts before the activity and its bridge are built.
        Device.prepare()
        web = WebApp(Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge)
    }

    @After
    fun stop() { release.countDown(); server.stop(0) }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"
    private fun serve(path: String, body: String, status: Int = 200, gzip: Boolean = false) {
        // With gzip, the stored body is the compressed bytes. The server sends them as they are,
        // with no Content-Encoding header.
        routes[path] = status to if (!gzip) body.toByteArray() else
            ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(body.toByteArray()) } }.toByteArray()
    }
    /**
     * Each pair becomes a key of the call's JSObject, and each value is put as given, so Int,
     * Long, Boolean and JSArray values keep their types.
     */
    private fun call(method: String, vararg data: Pair<String, Any>) =
        web.call("TronixLists", method, JSObject().apply { data.forEach { (k, v) -> put(k, v) } })
    /**
     * ok asserts that the call resolved, showing its data if not, and returns that data. code
     * asserts that the call was rejected and returns its code, or null when the rejection carries
     * none.
     */
    private fun ok(method: String, vararg data: Pair<String, Any>): JSONObject =
        call(method, *data).also { assertTrue(it.data.toString(), it.ok) }.data
    private fun code(method: String, vararg data: Pair<String, Any>): String? =
        call(method, *data).also { assertFalse(it.ok) }.data.optString("code", null)
    private fun ids(vararg id: String) = JSArray().apply { id.forEach { put(it) } }

    /**
     * Two items whose first has three fields, so keeping only name shows the other fields being
     * dropped.
     */
    private val list = """[{"name":"One","stream_id":1,"icon":"a.png"},{"name":"Two","stream_id":2}]"""

    /** 2024-01-01 00:00 UTC, the start of the test guides' window. */
    private val t0 = 1_704_067_200L
    /**
     * Five programmes. Channel a has two on the first day, News (t0 to t0+3600) and Film (t0+3600
     * to t0+7200), plus one the next day. Channel b has Late at 03:00 +0100, which is t0+7200.
     * Channel c has one of its own. Going by the expected rows, times with no offset are read as
     * UTC.
     */
    private val guide = """<?xml version="1.0"?><tv><channel id="a"/>
        <programme start="20240101000000 +0000" stop="20240101010000 +0000" channel="a"><title>News</title><category>Info</category></programme>
        <programme start="20240101010000" stop="20240101020000" channel="a"><title>Film</title></programme>
        <programme start="20240101030000 +0100" stop="20240101040000 +0100" channel="b"><title>Late</title></programme>
        <programme start="20240102000000" stop="20240102010000" channel="a"><title>Tomorrow</title></programme>
        <programme start="20240101000000" stop="20240101010000" channel="c"><title>Other</title></programme></tv>"""

    @Test
    fun fetchKeepsTheNamedFieldsAndReleaseDropsOnlyListFiles() {
        serve("/list.json", list)
        // keep lists the fields each item keeps. The result holds only name, so the empty entry
        // adds nothing.
        val reply = ok("fetch", "url" to url("/list.json"), "keep" to ids("name", ""))
        assertEquals(200, reply.getInt("status"))
        assertEquals(2, reply.getInt("items"))
        val file = File(reply.getString("path"))
        assertEquals("""[{"name":"One"},{"name":"Two"}]""", file.readText())
        // A file outside the plugin's list folder. release leaves it in place and removes only the
        // file that fetch wrote.
        val outside = File(app.cacheDir, "keep.json").apply { writeText("x") }
        ok("release", "path" to outside.path)
        assertTrue(outside.exists())
        ok("release", "path" to file.path)
        assertFalse(file.exists())
    }

    @Test
    fun fetchCapsBytesAndReportsRefusedAnswers() {
        serve("/list.json", list)
        // The list is longer than 20 bytes, so without keepPartial the fetch is refused with
        // too_large. With keepPartial, the first 20 bytes are kept and marked cut.
        assertEquals("too_large", code("fetch", "url" to url("/list.json"), "maxBytes" to 20))
        val cut = ok("fetch", "url" to url("/list.json"), "maxBytes" to 20, "keepPartial" to true)
        assertTrue(cut.getBoolean("cut"))
        assertEquals(20, cut.getLong("bytes"))
        assertEquals(list.take(20), File(cut.getString("path")).readText())
        // A 404 still resolves: it reports the status but no file.
        val missing = ok("fetch", "url" to url("/missing.json"))
        assertEquals(404, missing.getInt("status"))
        assertFalse(missing.has("path"))
        // A blank url is rejected with no code. A url with a scheme other than http is rejected
        // with the exception's class name as its code.
        assertEquals(null, code("fetch", "url" to " "))
        assertEquals("IllegalArgumentException", code("fetch", "url" to "ftp://127.0.0.1/list.json"))
        // The refused download left no file; the cut one is kept.
        assertEquals(1, File(app.cacheDir, "xtream-lists").list()!!.count { it.startsWith("list-") })
    }

    @Test
    fun fetchGuideKeepsTheChannelsInsideTheWindow() {
        serve("/guide.xml.gz", guide, gzip = true)
        // Channels a and b over the first 24 h. Channel a keeps News and Film and b keeps Late, 3
        // programmes in all. The next-day programme on a and the one on c are left out.
        val reply = ok("fetchGuide", "url" to url("/guide.xml.gz"), "channelIds" to ids("a", "b"), "fromSec" to t0, "toSec" to t0 + 86_400)
        assertEquals(2, reply.getInt("channels"))
        assertEquals(3, reply.getInt("programmes"))
        assertFalse(reply.getBoolean("truncated"))
        val rows = JSONObject(File(reply.getString("path")).readText())
        // Each row is [start, stop, title, category]. Film has no category, so its last field is
        // null.
        assertEquals("""[[1704067200,1704070800,"News","Info"],[1704070800,1704074400,"Film",null]]""", rows.getJSONArray("a").toString())
        // Late starts at 03:00 +0100, which is 02:00 UTC, or t0 + 7200.
        assertEquals(t0 + 7200, rows.getJSONArray("b").getJSONArray(0).getLong(0))
    }

    @Test
    fun fetchGuideNamesWhatWentWrong() {
        serve("/page.html", "<html><body>hello</body></html>")
        serve("/cut.xml", guide.substring(0, guide.length - 40))
        serve("/down.xml", "", status = 503)
        serve("/huge.xml", "", status = -1)
        serve("/cut.xml.gz", guide, gzip = true)
        // Keeps the status but cuts the gzip bytes to their first half, so the compressed stream
        // ends partway through.
        routes["/cut.xml.gz"] = routes["/cut.xml.gz"]!!.let { (status, gz) -> status to gz.copyOf(gz.size / 2) }
        // Each cause gets its own code. An HTML page gives not_xmltv. A guide 40 bytes short, or
        // half a gzip stream, gives truncated. A 503 gives http_503, and a declared 600 MiB body
        // gives too_large.
        fun guideCode(path: String) = code("fetchGuide", "url" to url(path), "channelIds" to ids("a"), "fromSec" to t0, "toSec" to t0 + 10)
        assertEquals("not_xmltv", guideCode("/page.html"))
        assertEquals("truncated", guideCode("/cut.xml"))
        assertEquals("truncated", guideCode("/cut.xml.gz"))
        assertEquals("http_503", guideCode("/down.xml"))
        assertEquals("too_large", guideCode("/huge.xml"))
        // /guide.xml is not served here, yet the code is invalid rather than a 404 code. So a
        // blank channel id, or a window whose end equals its start, is refused before any
        // download.
        assertEquals("invalid", code("fetchGuide", "url" to url("/guide.xml"), "channelIds" to ids(" "), "fromSec" to t0, "toSec" to t0 + 10))
        assertEquals("invalid", code("fetchGuide", "url" to url("/guide.xml"), "channelIds" to ids("a"), "fromSec" to t0, "toSec" to t0))
    }

    @Test
    fun aPanelGuideIsStoredThenReadDescribedAndDropped() {
        serve("/guide.xml", guide)
        // The main window starts at t0+3600, but pastFromSec reaches back to t0 for channel a
        // alone, so News counts too. With Film and Late that makes 3 programmes on 2 channels.
        // Tomorrow starts exactly at toSec and is left out. Other, on c, ends at fromSec and is
        // left out as well.
        val panel = ok("fetchPanelGuide", "key" to "p1", "url" to url("/guide.xml"), "fromSec" to t0 + 3600, "toSec" to t0 + 86_400,
            "pastFromSec" to t0, "pastIds" to ids("a"))
        assertEquals(3, panel.getInt("programmes"))
        assertEquals(2, panel.getInt("channels"))
        // The guide mixes times with and without an offset, and anyLocalZone comes back true.
        assertTrue(panel.getBoolean("anyLocalZone"))

        // The ids repeat a and include c, which the stored guide does not have. Rows come back
        // once per channel, a then b, with no c. perChannel 1 keeps only a's first row, News.
        val rows = ok("guideRows", "key" to "p1", "ids" to ids("a", "b", "a", "c"), "fromSec" to t0, "toSec" to t0 + 86_400, "perChannel" to 1)
            .getJSONObject("rows")
        assertEquals("""[[1704067200,1704070800,"News","Info"]]""", rows.getJSONArray("a").toString())
        assertEquals(listOf("a", "b"), rows.keys().asSequence().toList())

        val meta = ok("guideMeta", "key" to "p1")
        // from is t0, the start that the past window reached back to, not the main window's
        // fromSec.
        assertEquals(t0, meta.getLong("from"))
        assertEquals(3, meta.getInt("programmes"))

        serve("/empty.xml", "<tv></tv>")
        // A guide with no programmes is rejected with empty, and the stored p1 stays as it was.
        assertEquals("empty", code("fetchPanelGuide", "key" to "p1", "url" to url("/empty.xml"), "fromSec" to t0, "toSec" to t0 + 10))
        assertEquals(3, ok("guideMeta", "key" to "p1").getInt("programmes"))

        // While another guide loads, the stored one still answers.
        val loading = web.start("TronixLists", "fetchPanelGuide", JSObject().put("key", "p2").put("url", url("/slow.xml"))
            .put("fromSec", t0).put("toSec", t0 + 86_400))
        // Waits until slow.xml is half sent, so the p2 load is surely still running while p1 is
        // read.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS))
        val asked = System.currentTimeMillis()
        assertEquals(3, ok("guideMeta", "key" to "p1").getInt("programmes"))
        assertTrue(ok("guideRows", "key" to "p1", "ids" to ids("a"), "fromSec" to t0, "toSec" to t0 + 86_400).getJSONObject("rows").has("a"))
        // Both reads must finish within 3 s while p2 is stalled, so they do not wait on the load
        // in progress.
        assertTrue(System.currentTimeMillis() - asked < 3_000)
        // Only now may slow.xml finish, and the p2 load must then resolve.
        release.countDown()
        assertTrue(web.waitFor(loading).ok)

        ok("dropGuide", "key" to "p1")
        // A dropped key answers guideMeta with an empty object. guideRows with an end before its
        // start is rejected as invalid.
        assertEquals("{}", ok("guideMeta", "key" to "p1").toString())
        assertEquals("invalid", code("guideRows", "key" to "p1", "fromSec" to t0, "toSec" to t0 - 1))
    }
}
