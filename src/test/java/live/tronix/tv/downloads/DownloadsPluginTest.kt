/*
 * Robolectric checks of the TronixDownloads plugin and DownloadService, driven through the web
 * bridge against a local JDK HttpServer that serves a fixed random 700,000-byte film. Each server
 * path stands for one case: a full file with Range support, a stream stalled after 100,000 bytes
 * until released, a reply without a length, a connection cut after 100,000 bytes, and 404 for
 * anything else. Each check resets the service's static state and builds MainActivity. It then
 * enqueues through the plugin and runs every service start Android was asked for until the service
 * stops. Finally it compares list rows, files on disk and the Range headers sent.
 */
package live.tronix.tv.downloads

import android.content.Intent
import android.os.Looper
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.sun.net.httpserver.HttpServer
import live.tronix.tv.MainActivity
import live.tronix.tv.host.Device
import live.tronix.tv.host.WebApp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DownloadsPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Seed 7 gives the same bytes on every run, so saved files can be compared byte for byte.
     */
    private val film = Random(7).nextBytes(700_000)
    /**
     * Every Range header the server receives, in order; it is written on the server's thread and
     * read on the test thread.
     */
    private val ranges = CopyOnWriteArrayList<String>()
    /**
     * When false, the server ignores Range and always answers 200 with the whole film.
     */
    private var honourRange = true
    /**
     * Holds /slow.mp4 after its first 100,000 bytes until counted down or for 10 seconds; stop
     * also counts it down so no handler stays blocked.
     */
    private val release = CountDownLatch(1)
    /**
     * Port 0 lets the system choose a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val range = ex.requestHeaders.getFirst("Range")?.also { ranges += it }
            if (ex.requestURI.path == "/slow.mp4") {
                ex.sendResponseHeaders(200, film.size.toLong())
                ex.responseBody.use { it.write(film, 0, 100_000); it.flush(); release.await(10, TimeUnit.SECONDS); it.write(film, 100_000, film.size - 100_000) }
                return@createContext
            }
            if (ex.requestURI.path == "/nolength.mp4") {
                // A length of 0 makes the JDK server send the body chunked with no Content-Length,
                // here the whole film.
                ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write(film) }; return@createContext
            }
            // Only a request without Range is cut: the reply promises the full length, writes
            // 100,000 bytes and closes. A retry carrying Range falls through to the normal
            // handler.
            if (ex.requestURI.path == "/cut.mp4" && range == null) {
                ex.sendResponseHeaders(200, film.size.toLong())
                runCatching { ex.responseBody.write(film, 0, 100_000); ex.close() }
                return@createContext
            }
            if (ex.requestURI.path !in setOf("/film.mp4", "/cut.mp4")) {
                // A length of -1 means the 404 has no body.
                ex.sendResponseHeaders(404, -1); ex.close(); return@createContext
            }
            // For example, "bytes=250000-" gives 250000, so the reply is a 206 with Content-Range
            // bytes 250000-699999/700000 and 450,000 bytes.
            val from = if (honourRange && range != null) range.removePrefix("bytes=").removeSuffix("-").toInt() else 0
            if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${film.size - 1}/${film.size}")
            ex.sendResponseHeaders(if (from > 0) 206 else 200, (film.size - from).toLong())
            ex.responseBody.use { it.write(film, from, film.size - from) }
        }
        start()
    }
    private lateinit var web: WebApp
    private lateinit var activity: org.robolectric.android.controller.ActivityController<MainActivity>

    @Before
    fun setUp() {
        // The service's state lives as long as the process; each test is a new one.
        for (field in listOf("db", "hold", "worker")) ReflectionHelpers.setStaticField(DownloadService::class.java, field, null)
        // running is a flag, so it is reset to false rather than null.
        ReflectionHelpers.setStaticField(DownloadService::class.java, "running", false)
        Device.prepare()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        web = WebApp(activity.get().bridge)
    }

    @After
    fun stop() { release.countDown(); server.stop(0) }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"
    private fun call(method: String, data: JSObject = JSObject()) = web.call("TronixDownloads", method, data)
    /**
     * The extension is passed as ".MP4"; the first check expects the saved name to end in
     * lower-case .mp4. The call must succeed and returns the new id.
     */
    private fun enqueue(key: String, path: String = "/film.mp4", line: String = "") =
        call("enqueue", JSObject().put("url", url(path)).put("key", key).put("title", "Film $key").put("ext", ".MP4").put("line", line))
            .also { assertTrue(it.data.toString(), it.ok) }.data.getString("id")
    private fun items() = call("list").data.getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun item(id: String) = items().first { it.getString("id") == id }
    /**
     * Reads the finished file's location from the service's own database row, which must exist.
     */
    private fun file(id: String) = DownloadService.database(app).find(id)!!.finalFile()

    /** Android starts the service the app asked for and it works until its queue is empty. */
    private fun runService() {
        // Idling first lets the plugin's start request reach the shadow app. Each recorded start
        // intent then gets its own service, which is created and started.
        shadowOf(Looper.getMainLooper()).idle()
        var intent: Intent? = shadowOf(app).nextStartedService
        while (intent != null) {
            Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
            intent = shadowOf(app).nextStartedService
        }
        // Waits up to 20 seconds for the service to stop, then idles again to deliver main-thread
        // posts such as change events.
        val end = System.currentTimeMillis() + 20_000
        while (DownloadService.isServiceRunning(app) && System.currentTimeMillis() < end) Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun enqueueDownloadsTheWholeFileAndTellsThePage() {
        // The listener is added before enqueuing, and events are read only after 400 ms of
        // main-looper time has passed.
        val events = web.start("TronixDownloads", "addListener", JSObject().put("eventName", "changed"))
        val id = enqueue("film-1")
        runService()
        assertArrayEquals(film, file(id).readBytes())
        assertTrue(file(id).name.endsWith(".mp4"))
        with(item(id)) {
            assertEquals("done", getString("state"))
            assertEquals(film.size.toLong(), getLong("bytes"))
            assertTrue(getBoolean("available"))
            assertEquals("file://${file(id).path}", getString("playUrl"))
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))
        val listed = web.waitFor(events).data.getJSONArray("items")
        assertEquals(id, listed.getJSONObject(0).getString("id"))
        // Enqueuing the same key again returns the first id with existed set, instead of adding a
        // second row.
        val again = call("enqueue", JSObject().put("url", url("/film.mp4")).put("key", "film-1").put("title", "Film")).data
        assertEquals(id, again.getString("id"))
        assertTrue(again.getBoolean("existed"))
    }

    @Test
    fun aPausedDownloadResumesWhereItsPartialFileStopped() {
        val id = enqueue("film-2")
        assertTrue(call("pause", JSObject().put("id", id)).ok)
        assertEquals("paused", item(id).getString("state"))
        val entry = DownloadService.database(app).find(id)!!
        // A 250,000-byte partial file makes resume ask for bytes=250000-, and the finished file
        // still equals the film.
        entry.partialFile().writeBytes(film.copyOf(250_000))
        assertTrue(call("resume", JSObject().put("id", id)).ok)
        runService()
        assertEquals(listOf("bytes=250000-"), ranges)
        assertArrayEquals(film, file(id).readBytes())

        // With Range ignored, the 1000 stray bytes are followed by a full 200 reply. The finished
        // file equalling the film shows those bytes were not kept in front of it.
        honourRange = false
        val other = enqueue("film-3")
        call("pause", JSObject().put("id", other))
        DownloadService.database(app).find(other)!!.partialFile().writeBytes(ByteArray(1000))
        call("resume", JSObject().put("id", other).put("url", url("/film.mp4")))
        runService()
        assertArrayEquals(film, file(other).readBytes())
        // Resuming an id that has no row answers with code "source".
        assertEquals("source", call("resume", JSObject().put("id", "d-unknown")).data.getString("code"))
    }

    @Test
    fun aMissingFileFailsAndRemoveDropsTheRowAndItsFiles() {
        val id = enqueue("gone", "/missing.mp4")
        runService()
        assertEquals("failed", item(id).getString("state"))
        assertEquals("http_404", item(id).getString("reason"))
        // A partial file is made after the failure, so the check shows remove deletes it along
        // with the row.
        val partial = DownloadService.database(app).find(id)!!.partialFile().apply { writeText("x") }
        assertTrue(call("remove", JSObject().put("id", id)).ok)
        assertFalse(partial.exists())
        assertTrue(items().none { it.getString("id") == id })
    }

    @Test
    fun aDownloadCutOffIsTriedAgainByItselfAndAnUnconfirmedSizeFails() {
        // The first reply for /cut.mp4 stops at 100,000 bytes; the service retries by itself with
        // bytes=100000- and finishes with the whole film.
        val cut = enqueue("cut", "/cut.mp4")
        runService()
        assertEquals(listOf("bytes=100000-"), ranges)
        assertEquals("done", item(cut).getString("state"))
        assertArrayEquals(film, file(cut).readBytes())

        // expected is one byte more than the film, and /nolength.mp4 sends no length to confirm
        // it. The row therefore fails as unconfirmed yet still offers a playUrl to its file.
        val id = call("enqueue", JSObject().put("url", url("/nolength.mp4")).put("key", "nolength").put("title", "T")
            .put("expected", film.size + 1)).data.getString("id")
        runService()
        with(item(id)) {
            assertEquals("failed", getString("state"))
            assertEquals("unconfirmed", getString("reason"))
            assertEquals("file://${file(id).path}", getString("playUrl"))
        }
    }

    @Test
    fun holdKeepsOnlyThePlayingLinesDownloadWaiting() {
        // While L1 is held, its download stays queued and the L2 one finishes; holding L2 instead
        // lets the L1 download run.
        assertTrue(call("hold", JSObject().put("line", "L1")).ok)
        val held = enqueue("held", line = "L1")
        val free = enqueue("free", line = "L2")
        runService()
        assertEquals("queued", item(held).getString("state"))
        assertEquals("done", item(free).getString("state"))
        assertTrue(call("hold", JSObject().put("line", "L2")).ok)
        runService()
        assertEquals("done", item(held).getString("state"))
    }

    @Test
    fun removingTheRunningDownloadStopsItAndDeletesItsFiles() {
        val id = enqueue("slow", "/slow.mp4")
        // Starts the service once directly, because runService would wait for the stalled download
        // to end.
        Robolectric.buildService(DownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val partial = DownloadService.database(app).find(id)!!.partialFile()
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds until bytes are on disk and the row reports running, so
        // remove hits an active download.
        while (!(partial.length() > 0 && item(id).getBoolean("running")) && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(call("remove", JSObject().put("id", id)).ok)
        // Releasing the server after remove lets the stalled handler finish, and runService then
        // waits for the service to stop.
        release.countDown()
        runService()
        assertFalse(partial.exists())
        assertTrue(items().none { it.getString("id") == id })
    }

    @Test
    fun aLineHeldInTheBackgroundStaysHeldWhenTheAppLeavesTheScreen() {
        assertTrue(call("hold", JSObject().put("line", "L1").put("background", true)).ok)
        val id = enqueue("behind", line = "L1")
        // Pausing and stopping the activity takes the app off screen, yet a hold made with
        // background true still keeps the line queued.
        activity.pause().stop()
        runService()
        assertEquals("queued", item(id).getString("state"))
        // Off screen, the same line without background play holds nothing.
        assertTrue(call("hold", JSObject().put("line", "L1")).ok)
        runService()
        assertEquals("done", item(id).getString("state"))
    }

    @Test
    fun lockedDownloadsWaitUntilUnlocked() {
        // A download enqueued while locked stays queued through a service run and completes once
        // unlocked.
        assertTrue(call("setLocked", JSObject().put("locked", true)).ok)
        val id = enqueue("locked")
        runService()
        assertEquals("queued", item(id).getString("state"))
        assertTrue(call("setLocked", JSObject().put("locked", false)).ok)
        runService()
        assertEquals("done", item(id).getString("state"))
    }

    @Test
    fun forgetTakesRowsOffTheListButKeepsTheirFiles() {
        val a = enqueue("a"); val b = enqueue("b"); val c = enqueue("c")
        runService()
        val kept = file(a)
        // Forgetting by id removes only those rows, keeps the others in order and leaves the file
        // on disk; all set to true clears the whole list.
        assertTrue(call("forget", JSObject().put("ids", JSArray().put(a))).ok)
        assertEquals(listOf(b, c), items().map { it.getString("id") })
        assertTrue(kept.isFile)
        assertTrue(call("forget", JSObject().put("all", true)).ok)
        assertEquals(emptyList<JSONObject>(), items())
    }

    @Test
    fun theListTellsMissingFilesAndUnmountedFoldersApart() {
        val missing = enqueue("missing"); val unplugged = enqueue("unplugged")
        runService()
        // Deleting a finished file turns its row into failed with reason missing.
        file(missing).delete()
        with(item(missing)) { assertEquals("failed", getString("state")); assertEquals("missing", getString("reason")) }
        // Moving the Saved folder beside filesDir makes its downloads show done but not available,
        // unlike a deleted file.
        val dir = File(app.filesDir.parentFile, "Saved")
        val moved = File(app.filesDir.parentFile, "Elsewhere")
        assertTrue(dir.renameTo(moved))
        with(item(unplugged)) { assertEquals("done", getString("state")); assertFalse(getBoolean("available")) }
        val volumes = call("volumes").data.getJSONArray("volumes")
        assertEquals("internal", volumes.getJSONObject(0).getString("id"))
        // An unknown volume id makes enqueue answer with code "drive".
        assertEquals("drive", call("enqueue", JSObject().put("url", url("/film.mp4")).put("key", "k").put("title", "T")
            .put("volumeId", "usb-9")).data.getString("code"))
    }
}
