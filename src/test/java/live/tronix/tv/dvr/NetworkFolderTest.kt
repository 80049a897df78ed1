package live.tronix.tv.dvr

import com.getcapacitor.JSObject
import live.tronix.tv.MainActivity
import live.tronix.tv.host.Device
import live.tronix.tv.host.Samba
import live.tronix.tv.host.WebApp
import live.tronix.tv.security.SecureValues
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NetworkFolderTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var web: WebApp

    @Before
    fun setUp() {
        Samba.share.listFiles()?.forEach { it.deleteRecursively() }
        Device.prepare()
        web = WebApp(Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge)
    }

    private fun call(method: String, data: JSObject = JSObject()) = web.call("TronixRecorder", method, data)
    private fun folder(host: String = "127.0.0.1:${Samba.port}", share: String = Samba.SHARE, folder: String? = "TV/Shows") =
        JSObject().put("host", host).put("share", share).put("folder", folder).put("user", Samba.user).put("password", Samba.PASSWORD)
    private fun test(data: JSObject): JSONObject = call("testNetworkFolder", data).also { assertTrue(it.ok) }.data
    private fun reason(data: JSObject) = test(data).optString("reason")

    @Test
    fun testConnectsWithTheAccountAndMakesTheFolder() {
        with(test(folder())) {
            assertTrue(toString(), getBoolean("ok"))
            assertTrue(getLong("freeBytes") in 1..getLong("totalBytes"))
        }
        assertTrue(File(Samba.share, "TV/Shows").isDirectory)
        assertEquals("the write test leaves nothing", 0, File(Samba.share, "TV/Shows").list()!!.size)
        assertEquals("auth", reason(folder().put("password", "wrong")))
        assertEquals("no_share", reason(folder(share = "Elsewhere")))
        assertEquals("unreachable", reason(folder(host = "127.0.0.1:${Samba.closedPort()}")))
    }

    @Test
    fun hostShareAndFolderAreReadAsTheCodeSays() {
        assertTrue(test(folder(host = "[::ffff:127.0.0.1]:${Samba.port}")).getBoolean("ok"))
        assertTrue(test(folder(host = " smb://127.0.0.1:${Samba.port}/Media/TV ", share = " /Media/ ", folder = " TV. / Shows ")).getBoolean("ok"))
        assertFalse(File(Samba.share, "TV.").exists())
        for (host in listOf("", "[::ffff:127.0.0.1", "[::ffff:127.0.0.1]x", "127.0.0.1:99999", "127.0.0.1:x", "a..b", "bad host")) {
            assertEquals(host, "unreachable", reason(folder(host = host)))
        }
        for (share in listOf("", "a*b", "x".repeat(81))) assertEquals(share, "no_share", reason(folder(share = share)))
        for (path in listOf("../x", "TV/./Shows", "a|b", (1..17).joinToString("/"))) assertEquals(path, "no_folder", reason(folder(folder = path)))
        assertTrue("without a folder the default one is used", test(folder(folder = null)).getBoolean("ok"))
        assertTrue(File(Samba.share, "Tronix Recordings").isDirectory)
    }

    @Test
    fun savedFolderIsShownWithoutItsPasswordAndKeepsItWhenOnlyTheFolderChanges() {
        assertEquals(false, call("getNetworkFolder").data.getBoolean("configured"))
        assertTrue(call("saveNetworkFolder", folder()).data.getBoolean("ok"))
        with(call("getNetworkFolder").data) {
            assertEquals("127.0.0.1:${Samba.port}", getString("host"))
            assertEquals(Samba.SHARE, getString("share"))
            assertEquals("TV/Shows", getString("folder"))
            assertEquals(Samba.user, getString("user"))
            assertEquals("\\\\127.0.0.1\\Media", getString("label"))
            assertFalse(has("password"))
        }
        assertTrue(call("saveNetworkFolder", folder(folder = "Films").apply { remove("password") }).data.getBoolean("ok"))
        assertEquals("Films", call("getNetworkFolder").data.getString("folder"))
        assertEquals("auth", call("saveNetworkFolder", folder().put("user", "OTHER\\guest").apply { remove("password") }).data.getString("reason"))

        val net = call("getVolumes").data.getJSONArray("volumes").let { it.getJSONObject(it.length() - 1) }
        assertEquals("net", net.getString("id"))
        assertTrue(net.getBoolean("reachable"))
        assertEquals(Samba.share.totalSpace.toDouble(), net.getLong("totalBytes").toDouble(), Samba.share.totalSpace * 0.01)

        assertTrue(call("clearNetworkFolder").ok)
        assertEquals(false, call("getNetworkFolder").data.getBoolean("configured"))
        assertNull(SecureValues.read(app, "tronix-netfolder-pw"))
        assertEquals("internal", call("getVolumes").data.getJSONArray("volumes").let { it.getJSONObject(it.length() - 1) }.getString("id"))
    }

    @Test
    fun findComputersFindsTheLocalSamba() {
        app.getSharedPreferences("tronix_netfolder", 0).edit()
            .putString("findHosts", "127.0.0.1:${Samba.port}, 127.0.0.1:${Samba.closedPort()}").commit()
        val computers = call("findComputers").data.getJSONArray("computers")
        assertEquals(1, computers.length())
        assertEquals("127.0.0.1:${Samba.port}", computers.getJSONObject(0).getString("host"))
    }
}
