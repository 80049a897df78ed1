/*
 * Runs the TronixPlayer plugin end to end in Robolectric against a local HTTP server. The server
 * offers a generated WAV film, a small HLS playlist with its segments, a WebVTT caption file, a
 * redirect, and an address that answers but never sends a body. Tests subscribe to plugin events
 * through addListener and start playback with call. They then advance the main looper in small
 * steps with runUntil until the expected events have arrived. The server records every requested
 * path in requests, which tests read to see what the player fetched and in what order.
 */
package live.tronix.tv.player

import android.os.Looper
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.sun.net.httpserver.HttpServer
import live.tronix.tv.MainActivity
import live.tronix.tv.host.Device
import live.tronix.tv.host.TsStream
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class TronixPlayerPluginTest {
    /** 5 minutes of 8 kHz 16-bit mono sound in a WAV file. */
    private val film = ByteBuffer.allocate(44 + 4_800_000).order(ByteOrder.LITTLE_ENDIAN).apply {
        // The 44-byte header declares PCM with one channel, 8,000 samples a second and 16,000
        // bytes a second, so the 4,800,000 data bytes last 300 s. The RIFF size is the data length
        // plus the 36 header bytes that follow that field.
        put("RIFF".toByteArray()).putInt(36 + 4_800_000).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(4_800_000)
        // Each of the 2,400,000 samples follows a sawtooth that repeats every 40 samples, rising
        // from -16000 to 15200 in steps of 800, which makes a 200 Hz tone at this rate.
        for (i in 0 until 2_400_000) putShort(((i % 40) * 800 - 16000).toShort())
    }.array()
    /**
     * Server handler threads add to this list while the test thread reads it, hence a
     * copy-on-write list.
     */
    private val requests = CopyOnWriteArrayList<String>()
    /**
     * Stays closed so the stall response blocks; tearDown opens it.
     */
    private val release = CountDownLatch(1)
    /**
     * Bound to loopback on a free port chosen by the system; url reads that port.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            requests += path
            if (path == "/film.wav") {
                // Redirects with no body (length -1) to the cdn path, so the player's first two
                // requests are this path and its target.
                ex.responseHeaders.add("Location", url("/cdn/film.wav")); ex.sendResponseHeaders(302, -1); ex.close(); return@createContext
            }
            val text = when {
                // A playlist of three 4 s segments numbered from 0, with no end tag.
                path == "/live.m3u8" -> "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n" +
                    (0..2).joinToString("") { "#EXTINF:4.0,\nseg$it.ts\n" }
                // One caption cue that spans the first ten minutes.
                path == "/cc.vtt" -> "WEBVTT\n\n00:00:00.000 --> 00:10:00.000\nHello\n"
                // The bytes pass through a Latin-1 string, which maps each byte to one character
                // and back, so they come out unchanged.
                path.endsWith(".ts") -> String(TsStream.bytes(0, 18_800), Charsets.ISO_8859_1)
                else -> null
            }
            if (text != null) {
                val body = text.toByteArray(Charsets.ISO_8859_1)
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }; return@createContext
            }
            // Only the start of an open range such as bytes=N- is read, and a missing or
            // unreadable Range header means 0. Every path not matched above, including
            // /cdn/film.wav, /stall.wav and /film.mpd, reaches this point.
            val range = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
            // For a start above 0, the reply is 206 with the rest of the film. For example,
            // bytes=1000- on the 4,800,044-byte film gives Content-Range bytes
            // 1000-4800043/4800044 and a length of 4,799,044.
            if (range > 0) ex.responseHeaders.add("Content-Range", "bytes $range-${film.size - 1}/${film.size}")
            ex.sendResponseHeaders(if (range > 0) 206 else 200, (film.size - range).toLong())
            ex.responseBody.use {
                when (path) {
                    // Answers, then stops: the connection hangs until the test ends.
                    "/stall.wav" -> release.await(30, TimeUnit.SECONDS)
                    else -> it.write(film, range, film.size - range)
                }
            }
        }
        // A cached pool gives each request its own thread, so the stalled response does not hold
        // up the others.
        executor = Executors.newCachedThreadPool()
        start()
    }
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var web: WebApp
    private lateinit var activity: ActivityController<MainActivity>

    @Before
    fun setUp() {
        Device.prepare()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        web = WebApp(activity.get().bridge)
    }

    @After
    fun tearDown() {
        activity.destroy()
        release.countDown()
        // runCatching lets tearDown finish even if stopping fails; one test stops the server
        // itself.
        runCatching { server.stop(0) }
    }

    private fun url(path: String): String = "http://127.0.0.1:${server.address.port}$path"
    private fun call(method: String, data: JSObject = JSObject()) = web.call("TronixPlayer", method, data)
    /**
     * Subscribes to a plugin event. The returned id collects every event sent under that name, and
     * sent reads them.
     */
    private fun events(name: String) = web.start("TronixPlayer", "addListener", JSObject().put("eventName", name))
    private fun sent(id: String): List<JSONObject> = web.all(id).map { it.data }

    /** Lets time pass on the device, 50 ms a step, until [done]. */
    private fun runUntil(what: String, done: () -> Boolean) {
        // The 20 s limit is wall-clock time, while each step advances the main looper by 50 ms of
        // device time. The 5 ms sleep gives the player's and the server's own threads real time to
        // run.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            // Once the limit passes, this fails with "waited for" followed by what.
            check(System.currentTimeMillis() < end) { "waited for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    @Test
    fun playThenStopTellsThePage() {
        val states = events("playerState")
        val tracks = events("tracksChanged")
        val bandwidth = events("bandwidth")
        // With no engine given, the plugin answers exo; this address is the redirect target, so no
        // redirect is involved.
        assertEquals("exo", call("play", JSObject().put("url", url("/cdn/film.wav"))).data.getString("engine"))
        runUntil("playing") { sent(states).any { it.optBoolean("playing") } }
        // A positive bandwidth shows that bytes actually arrived from the server.
        runUntil("bandwidth") { sent(bandwidth).any { it.getLong("kbps") > 0 } }
        assertTrue(sent(tracks).isNotEmpty())
        assertTrue(call("stop").ok)
        // By the time stop returns, the last state sent is stopped.
        assertEquals("stopped", sent(states).last().getString("state"))
    }

    @Test
    fun aServerThatStopsAnsweringIsReconnectedThenGivenUp() {
        val states = events("playerState")
        val errors = events("playerError")
        call("play", JSObject().put("url", url("/cdn/film.wav")))
        runUntil("playing") { sent(states).any { it.optBoolean("playing") } }
        // With the server gone, the seek to 200 s needs a new request that cannot connect, and
        // this starts the reconnect attempts.
        server.stop(0)
        call("seek", JSObject().put("positionMs", 200_000))
        runUntil("given up") { sent(errors).isNotEmpty() }
        // Three numbered attempts come before the player gives up with a single error.
        assertEquals(listOf(1, 2, 3), sent(states).filter { it.optString("state") == "reconnecting" }.map { it.getInt("attempt") })
        assertEquals("server stopped responding", sent(states).first { it.optString("state") == "reconnecting" }.getString("reason"))
        assertEquals("RECONNECT_EXHAUSTED", sent(errors).single().getString("code"))
    }

    @Test
    fun theWatchdogReconnectsALiveStreamThatShowsNoPicture() {
        val states = events("playerState")
        // This address sends headers but no bytes. As a live stream with no picture, it must trip
        // the watchdog's 8 s limit.
        call("play", JSObject().put("url", url("/stall.wav")).put("live", true))
        runUntil("the watchdog") { sent(states).any { it.optString("state") == "reconnecting" } }
        assertEquals("no picture in 8 s", sent(states).first { it.optString("state") == "reconnecting" }.getString("reason"))
    }

    @Test
    fun aFilmGoesBackToItsRedirectedAddressAndKeepsItsPositionWhilePaused() {
        val states = events("playerState")
        // The address that redirects, so that the redirect and its later reuse can be checked
        // below.
        call("play", JSObject().put("url", url("/film.wav")))
        runUntil("playing") { sent(states).any { it.optBoolean("playing") } }
        call("pause")
        runUntil("paused") { sent(states).any { it.optBoolean("paused") } }
        // The position taken right after pausing must be the same 65 s later.
        val at = call("getStats").data.getLong("positionMs")
        val seen = sent(states).size
        // Past the watchdog's 30 s without bytes and 60 s without a picture, it stays paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65))
        assertEquals(at, call("getStats").data.getLong("positionMs"))
        assertTrue(sent(states).drop(seen).none { it.optString("state") == "reconnecting" })

        // The first two requests are the redirect and its target.
        assertEquals(listOf("/film.wav", "/cdn/film.wav"), requests.take(2))
        // Clearing the list first means the next request seen is the one the seek causes.
        requests.clear()
        call("seek", JSObject().put("positionMs", 280_000))
        runUntil("the seek") { requests.isNotEmpty() }
        assertEquals("the remembered address is asked directly", "/cdn/film.wav", requests.first())
    }

    @Test
    fun anHlsStreamIsOpenedAndAnAddressNoModuleOpensIsRefused() {
        // A live HLS playlist plays with exo: the playlist is requested first, and segment
        // requests follow.
        assertEquals("exo", call("play", JSObject().put("url", url("/live.m3u8")).put("live", true)).data.getString("engine"))
        runUntil("segments") { requests.any { it.endsWith(".ts") } }
        assertEquals("/live.m3u8", requests.first())
        // An rtsp address and a .mpd manifest are both refused with UNSUPPORTED.
        for (address in listOf("rtsp://127.0.0.1/live", url("/film.mpd"))) {
            val reply = call("play", JSObject().put("url", address))
            assertFalse(reply.ok)
            assertEquals("UNSUPPORTED", reply.data.getString("code"))
        }
    }

    @Test
    fun aLiveStreamsCaptionsAreTakenFromTheStart() {
        val captions = events("captions")
        // One WebVTT track labelled CC, passed with a live stream, yields exactly one captions
        // event, with the captions not showing.
        call("play", JSObject().put("url", url("/cdn/film.wav")).put("live", true)
            .put("subtitles", JSArray().put(JSObject().put("url", url("/cc.vtt")).put("label", "CC"))))
        runUntil("captions") { sent(captions).isNotEmpty() }
        assertFalse(sent(captions).single().getBoolean("showing"))
    }

    @Test
    fun formatsSizeTheVideoInItsBox() {
        call("play", JSObject().put("url", url("/cdn/film.wav")))
        // fill reports the box's width and height, and both must be positive.
        val box = call("setFormat", JSObject().put("format", "fill")).data
        val (w, h) = box.getInt("width") to box.getInt("height")
        assertTrue(w > 0 && h > 0)
        with(call("setFormat", JSObject().put("format", "wide")).data) {
            // wide is checked against VideoFit.viewSize for this box, with both picture sizes
            // given as 0 and 1f as the last argument, because the sound-only film has no picture.
            assertEquals(VideoFit.viewSize("wide", w, h, 0, 0, 1f)!!.toList(), listOf(getInt("width"), getInt("height")))
        }
        assertEquals("no picture size yet: the whole box", -1, call("setFormat", JSObject().put("format", "zoom")).data.getInt("width"))
    }

    @Test
    fun mpvWithoutAPictureSurfaceFallsBackToExoPlayer() {
        val states = events("playerState")
        // mpv is accepted at first and reports its fallback as a state that carries engine exo and
        // a message.
        assertEquals("mpv", call("play", JSObject().put("url", url("/cdn/film.wav")).put("engine", "mpv")).data.getString("engine"))
        runUntil("the fallback") { sent(states).any { it.optString("engine") == "exo" } }
        assertEquals("MPV got no picture surface on this box.", sent(states).first { it.has("engine") }.getString("message"))
        runUntil("playing") { sent(states).any { it.optBoolean("playing") } }
        call("stop")
        // A box where mpv died while starting plays with ExoPlayer straight away.
        app.getSharedPreferences("tronix_mpv", 0).edit().putBoolean("initializing", true).commit()
        // commit is synchronous, so the flag is already stored when play runs; with it set, mpv is
        // not tried.
        assertEquals("exo", call("play", JSObject().put("url", url("/cdn/film.wav")).put("engine", "mpv")).data.getString("engine"))
    }
}
