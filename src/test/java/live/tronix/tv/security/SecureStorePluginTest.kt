/*
 * Checks the SecureStore plugin through WebApp. Values are written encrypted into the
 * tronix_secure preference file and read back through a new activity's plugin, and failures of the
 * keystore or of the file come back as error codes. AndroidKeyStoreStandIn is installed again
 * after every test, so a test that uninstalls it still leaves later tests with a keystore.
 */
package live.tronix.tv.security

import com.getcapacitor.JSObject
import live.tronix.tv.MainActivity
import live.tronix.tv.host.Device
import live.tronix.tv.host.WebApp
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
import stubs.keystore.AndroidKeyStoreStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SecureStorePluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var web: WebApp

    @Before
    fun setUp() {
        Device.prepare()
        web = newApp()
    }

    @After
    fun reinstall() = AndroidKeyStoreStandIn.install()

    /**
     * Each call builds and sets up a new MainActivity with its own bridge, so a value read through
     * it comes from storage.
     */
    private fun newApp() = WebApp(Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge)
    private fun call(web: WebApp, method: String, vararg data: Pair<String, String>) =
        web.call("SecureStore", method, JSObject().apply { data.forEach { (k, v) -> put(k, v) } })

    @Test
    fun aValueIsKeptEncryptedAcrossPluginInstancesUntilRemoved() {
        // The non-ASCII characters check that the value survives encoding in both directions.
        assertTrue(call(web, "set", "key" to "pw", "value" to "hunter2 ünï").ok)
        val stored = File(app.dataDir, "shared_prefs/tronix_secure.xml").readText()
        assertFalse(stored, stored.contains("hunter2"))
        assertEquals("hunter2 ünï", call(newApp(), "get", "key" to "pw").data.getString("value"))
        assertTrue(call(web, "remove", "key" to "pw").ok)
        // After removal, get succeeds with a null value instead of failing.
        assertTrue(call(web, "get", "key" to "pw").data.isNull("value"))
        // get with no key is refused.
        assertEquals("BAD_REQUEST", call(web, "get").data.getString("code"))
    }

    @Test
    fun storeFailuresReachTheCallerWithTheirCodes() {
        assertTrue(call(web, "set", "key" to "pw", "value" to "secret").ok)
        // Without the keystore, both reading and writing fail as unavailable, even for a value
        // that is already stored.
        AndroidKeyStoreStandIn.uninstall()
        assertEquals("SECURE_STORE_UNAVAILABLE", call(web, "get", "key" to "pw").data.getString("code"))
        assertEquals("SECURE_STORE_UNAVAILABLE", call(web, "set", "key" to "pw", "value" to "x").data.getString("code"))
        AndroidKeyStoreStandIn.install()
        // The preference file's place and its backup's are taken, so nothing can be written there.
        val file = File(app.dataDir, "shared_prefs/tronix_secure.xml")
        file.delete()
        File(file, "blocked").mkdirs()
        File(file.path + ".bak", "blocked").mkdirs()
        // The keystore was installed again above, so this failure comes from the blocked file, and
        // it is reported as SECURE_STORE_WRITE_FAILED.
        assertEquals("SECURE_STORE_WRITE_FAILED", call(web, "set", "key" to "pw2", "value" to "x").data.getString("code"))
    }
}
