package live.tronix.tv.dvr

import com.getcapacitor.JSObject
import live.tronix.tv.MainActivity
import live.tronix.tv.host.Device
import live.tronix.tv.host.Samba
import live.tronix.tv.host.TsStream
import live.tronix.tv.host.TsStream.Companion.runServices
import live.tronix.tv.host.TsStream.Companion.until
import live.tronix.tv.host.WebApp
import live.tronix.tv.security.SecureValues
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import recorder.RecordingMonitor
import recorder.RecordingStorage
import recorder.UserProfile

@RunWith(RobolectricTestRunner::class)
class NetworkFolderTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var web: WebApp

    @Before
    fun setUp() {
        // Empties the share so files left by an earlier test, such as TV/Shows, cannot upset
        // checks like the empty-folder assertion after the write test.
        Samba.share.listFiles()?.forEach { it.deleteRecursively() }
        Device.prepare()
        web = WebApp(Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge)
    }

    /**
     * Every call goes to the plugin registered as TronixRecorder, and the data defaults to an
     * empty object.
     */
    private fun call(method: String, data: JSObject = JSObject()) = web.call("TronixRecorder", method, data)
    /**
     * The defaults point at the live share with its real account, so each override below changes
     * exactly one thing: the host, the share, the folder or the credentials.
     */
    private fun folder(host: String = "127.0.0.1:${Samba.port}", share: String = Samba.SHARE, folder: String? = "TV/Shows") =
        JSObject().put("host", host).put("share", share).put("folder", folder).put("user", Samba.user).put("password", Samba.PASSWORD)
    /**
     * The call itself must resolve even when the folder check fails, because the outcome is
     * reported inside the data as its own "ok" flag and "reason".
     */
    private fun test(data: JSObject): JSONObject = call("testNetworkFolder", data).also { assertTrue(it.ok) }.data
    /**
     * optString returns an empty string when no reason is present, so a folder that unexpectedly
     * passes shows up as a readable mismatch.
     */
    private fun reason(data: JSObject) = test(data).optString("reason")

    @Test
    fun testConnectsWithTheAccountAndMakesTheFolder() {
        with(test(folder())) {
            assertTrue(toString(), getBoolean("ok"))
            // The reported free space must be at least 1 byte and no more than the reported total.
            assertTrue(getLong("freeBytes") in 1..getLong("totalBytes"))
        }
        assertTrue(File(Samba.share, "TV/Shows").isDirectory)
        assertEquals("the write test leaves nothing", 0, File(Samba.share, "TV/Shows").list()!!.size)
        // Each failure maps to its own reason: a wrong password gives auth, an unknown share gives
        // no_share, and a port with nothing listening gives unreachable.
        assertEquals("auth", reason(folder().put("password", "wrong")))
        assertEquals("no_share", reason(folder(share = "Elsewhere")))
        assertEquals("unreachable", reason(folder(host = "127.0.0.1:${Samba.closedPort()}")))
    }

    @Test
    fun hostShareAndFolderAreReadAsTheCodeSays() {
        // A bracketed IPv4-mapped IPv6 address followed by a port is accepted as a host.
        assertTrue(test(folder(host = "[::ffff:127.0.0.1]:${Samba.port}")).getBoolean("ok"))
        assertTrue(test(folder(host = " smb://127.0.0.1:${Samba.port}/Media/TV ", share = " /Media/ ", folder = " TV. / Shows ")).getBoolean("ok"))
        assertFalse(File(Samba.share, "TV.").exists())
        // None of these malformed hosts throws: an empty host, an unclosed bracket, text after the
        // bracket, a port above 65535, a non-numeric port, an empty label and an embedded space
        // each come back as unreachable.
        for (host in listOf("", "[::ffff:127.0.0.1", "[::ffff:127.0.0.1]x", "127.0.0.1:99999", "127.0.0.1:x", "a..b", "bad host")) {
            assertEquals(host, "unreachable", reason(folder(host = host)))
        }
        // An empty name, a wildcard character and a name of 81 characters are each rejected as
        // no_share.
        for (share in listOf("", "a*b", "x".repeat(81))) assertEquals(share, "no_share", reason(folder(share = share)))
        // A parent step, a dot step, a pipe character and a path of 17 segments are each rejected
        // as no_folder.
        for (path in listOf("../x", "TV/./Shows", "a|b", (1..17).joinToString("/"))) assertEquals(path, "no_folder", reason(folder(folder = path)))
        // With a null folder the check still passes and creates "Tronix Recordings" on the share.
        assertTrue("without a folder the default one is used", test(folder(folder = null)).getBoolean("ok"))
        assertTrue(File(Samba.share, "Tronix Recordings").isDirectory)
    }

    @Test
    fun savedFolderIsShownWithoutItsPasswordAndKeepsItWhenOnlyTheFolderChanges() {
        // Before anything is saved, "configured" is false.
        assertEquals(false, call("getNetworkFolder").data.getBoolean("configured"))
        assertTrue(call("saveNetworkFolder", folder()).data.getBoolean("ok"))
        with(call("getNetworkFolder").data) {
            assertEquals("127.0.0.1:${Samba.port}", getString("host"))
            assertEquals(Samba.SHARE, getString("share"))
            assertEquals("TV/Shows", getString("folder"))
            assertEquals(Samba.user, getString("user"))
            // The label is a UNC-style \\host\share that leaves out the port, and the password is
            // never sent back to the page.
            assertEquals("\\\\127.0.0.1\\Media", getString("label"))
            assertFalse(has("password"))
        }
        // Saving without a password while keeping the same user keeps the stored password, so the
        // save still succeeds.
        assertTrue(call("saveNetworkFolder", folder(folder = "Films").apply { remove("password") }).data.getBoolean("ok"))
        assertEquals("Films", call("getNetworkFolder").data.getString("folder"))
        // Changing the user while omitting the password makes the save report auth.
        assertEquals("auth", call("saveNetworkFolder", folder().put("user", "OTHER\\guest").apply { remove("password") }).data.getString("reason"))

        // The network volume is listed last, and its total space is checked against the share
        // directory's space with a 1% tolerance.
        val net = call("getVolumes").data.getJSONArray("volumes").let { it.getJSONObject(it.length() - 1) }
        assertEquals("net", net.getString("id"))
        assertTrue(net.getBoolean("reachable"))
        assertEquals(Samba.share.totalSpace.toDouble(), net.getLong("totalBytes").toDouble(), Samba.share.totalSpace * 0.01)

        // Clearing the folder deletes the stored password under tronix-netfolder-pw, and the last
        // volume falls back to internal.
        assertTrue(call("clearNetworkFolder").ok)
        assertEquals(false, call("getNetworkFolder").data.getBoolean("configured"))
        assertNull(SecureValues.read(app, "tronix-netfolder-pw"))
        assertEquals("internal", call("getVolumes").data.getJSONArray("volumes").let { it.getJSONObject(it.length() - 1) }.getString("id"))
    }

    @Test
    fun findComputersFindsTheLocalSamba() {
        // findHosts in the tronix_netfolder preferences holds comma-separated candidates; only the
        // one with a listening share is reported, not the closed port.
        app.getSharedPreferences("tronix_netfolder", 0).edit()
            .putString("findHosts", "127.0.0.1:${Samba.port}, 127.0.0.1:${Samba.closedPort()}").commit()
        val computers = call("findComputers").data.getJSONArray("computers")
        assertEquals(1, computers.length())
        assertEquals("127.0.0.1:${Samba.port}", computers.getJSONObject(0).getString("host"))
    }

    /**
     * Serves TS data whose expected content TsStream.bytes(offset, length) reproduces.
     */
    private val stream = TsStream()

    @After
    fun tearDown() {
        // Pending service starts are delivered before stopping, so a recording whose start is
        // still queued is also stopped and no recording outlives the test.
        runServices(RecordingService::class.java)
        RecordingService.recordings.values.forEach { it.stop(null) }
        until("recordings stopped") { RecordingService.recordings.isEmpty() }
        stream.close()
    }

    /**
     * The list call must resolve; its recordings array is turned into a Kotlin list of objects.
     */
    private fun recordings() = call("list").also { assertTrue(it.data.toString(), it.ok) }.data.getJSONArray("recordings")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    /**
     * Asserts that the call is rejected and returns its error message.
     */
    private fun reject(method: String, data: JSObject) = call(method, data).also { assertFalse(it.ok) }.data.getString("message")

    @Test
    fun aRecordingOnTheNetworkFolderIsMovedThereWhileItGrows() {
        assertTrue(call("saveNetworkFolder", folder()).data.getBoolean("ok"))
        // volumeId "net" sends the recording to the saved network folder, and the start reply
        // already carries the UNC label.
        val started = call("start", JSObject().put("url", stream.url("/live.ts")).put("channel", "Cup").put("volumeId", "net")).data
        assertEquals("\\\\127.0.0.1\\Media", started.getString("volumeLabel"))
        runServices(RecordingService::class.java)
        val entry = RecordingService.recordings.getValue(started.getString("id"))
        val onShare = File(Samba.share, "TV/Shows/Cup.ts")
        // The file on the share passes 100000 bytes while the recording is still running, and the
        // list shows it as both uploading and recording.
        until("moving") { onShare.length() > 100_000 }
        with(recordings().single()) {
            assertTrue(getBoolean("uploading")); assertTrue(getBoolean("recording")); assertEquals("net", getString("volumeId"))
        }
        call("stop")
        runServices(RecordingService::class.java)
        // Waits for RecordingMonitor to go idle, after which the share file must equal the first
        // entry.bytes bytes of the stream and the local copy must be deleted.
        until("moved") { !RecordingMonitor.isActive(app) }
        assertTrue(onShare.readBytes().contentEquals(TsStream.bytes(0, entry.bytes.toInt())))
        assertFalse("the local copy is gone", entry.file.exists())
        with(recordings().single()) {
            assertFalse(getBoolean("uploading")); assertFalse(getBoolean("recording"))
            assertEquals(onShare.length(), getLong("bytes"))
            assertEquals("smb://127.0.0.1:${Samba.port}/Media/TV/Shows/Cup.ts", getString("path"))
        }
    }

    @Test
    fun recordingsInTheNetworkFolderArePlayedRenamedAndRemoved() {
        assertTrue(call("saveNetworkFolder", folder()).data.getBoolean("ok"))
        // Files written straight onto the share appear in the list, named by their file name
        // without ".ts".
        File(Samba.share, "TV/Shows/Old.ts").writeBytes(TsStream.bytes(0, 300_000))
        File(Samba.share, "TV/Shows/Taken.ts").writeText("x")
        val old = recordings().single { it.getString("name") == "Old" }
        assertEquals(300_000L, old.getLong("bytes"))
        val playUrl = old.getString("playUrl")
        // The playUrl serves the share file over HTTP; a Range of 1000-1999 gives a 206 with
        // exactly 1000 bytes.
        assertTrue(URL(playUrl).readBytes().contentEquals(TsStream.bytes(0, 300_000)))
        with(URL(playUrl).openConnection() as HttpURLConnection) {
            setRequestProperty("Range", "bytes=1000-1999")
            assertEquals(206, responseCode)
            assertTrue(inputStream.readBytes().contentEquals(TsStream.bytes(1000, 1000)))
        }
        with(URL(playUrl).openConnection() as HttpURLConnection) {
            // A suffix range of 500 bytes on a 300000-byte file starts at 300000 - 500 = 299500
            // and ends at 299999.
            setRequestProperty("Range", "bytes=-500")
            assertEquals("bytes 299500-299999/300000", getHeaderField("Content-Range"))
            assertTrue(inputStream.readBytes().contentEquals(TsStream.bytes(299_500, 500)))
        }

        val path = old.getString("path")
        // Renaming onto an existing file is refused.
        assertEquals("A recording with that name already exists", reject("rename", JSObject().put("path", path).put("name", "Taken")))
        // A successful rename moves the file on the share and returns a fresh playUrl.
        val renamed = call("rename", JSObject().put("path", path).put("name", "New")).data
        assertEquals("smb://127.0.0.1:${Samba.port}/Media/TV/Shows/New.ts", renamed.getString("path"))
        assertFalse(File(Samba.share, "TV/Shows/Old.ts").exists())
        assertTrue(URL(renamed.getString("playUrl")).readBytes().contentEquals(TsStream.bytes(0, 300_000)))

        // A path with the same share and folder on another host is not treated as this recording.
        assertEquals("Recording not found", reject("remove", JSObject().put("path", "smb://elsewhere/Media/TV/Shows/New.ts")))
        assertTrue(call("remove", JSObject().put("path", renamed.getString("path"))).ok)
        assertFalse(File(Samba.share, "TV/Shows/New.ts").exists())
        assertEquals(listOf("Taken"), recordings().map { it.getString("name") })
    }

    @Test
    fun aShareThatDoesNotAnswerDoesNotHoldTheListUp() {
        // A socket bound on loopback accepts connections but never answers; the list must still
        // return within 10 s and mark the network volume as unreachable.
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { silent ->
            RecordingStorage.saveProfile(app, UserProfile("127.0.0.1", silent.localPort, "Media", "", "", "u", "Silent"))
            val began = System.currentTimeMillis()
            val answer = call("list")
            assertTrue(answer.ok)
            assertTrue(System.currentTimeMillis() - began < 10_000)
            with(answer.data.getJSONArray("volumes").let { it.getJSONObject(it.length() - 1) }) {
                assertEquals("net", getString("id")); assertFalse(getBoolean("reachable"))
            }
        }
    }
}
