/*
 * Tests the TronixUpdater plugin's check, download and install calls against UpdateServer, a local
 * HTTPS server whose routes each test sets with serve. check fetches and validates an update
 * description. download streams an APK into cache/updates and keeps it only when it passes the
 * checks shown below. install hands a kept file to the system installer. The app under test is
 * version 32 (1.0.0), so only 33 and above count as newer.
 */
package live.tronix.tv.updater

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import com.getcapacitor.JSObject
import live.tronix.tv.MainActivity
import live.tronix.tv.host.Device
import live.tronix.tv.host.WebApp
import org.json.JSONObject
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
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class TronixUpdaterPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var web: WebApp
    /**
     * A single object for the whole JVM, so routes served in one test are still served in the
     * next.
     */
    private val server = UpdateServer

    @Before
    fun startApp() {
        Device.prepare()
        web = WebApp(Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge)
    }

    private fun call(method: String, vararg data: Pair<String, Any>) =
        web.call("TronixUpdater", method, JSObject().apply { data.forEach { (k, v) -> put(k, v) } })

    /**
     * The lower-case hex form of the digest, as it is passed to download.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Asserts that the call failed, showing its data as the message if it did not, and returns the
     * code.
     */
    private fun code(answer: WebApp.Answer): String {
        assertFalse(answer.data.toString(), answer.ok)
        return answer.data.getString("code")
    }

    @Test
    fun checkReadsTheUpdateFileBehindHttpsRedirects() {
        // 64 hex digits in upper case; the reply must give them back lower-cased.
        val sha = "AB".repeat(32)
        server.serve("/update.json", JSONObject().put("versionCode", 33).put("version", "1.0.1")
            .put("downloadUrl", server.url("/tronix.apk")).put("notes", "Fixes").put("sha256", sha).toString().toByteArray())
        // A relative Location, which resolves against the same HTTPS server.
        server.serve("/latest", ByteArray(0), 302, location = "/update.json")
        val answer = call("check", "url" to server.url("/latest"))
        assertTrue(answer.data.toString(), answer.ok)
        with(answer.data) {
            assertTrue(getBoolean("available"))
            assertEquals("1.0.1", getString("version"))
            assertEquals(33, getInt("versionCode"))
            assertEquals(server.url("/tronix.apk"), getString("downloadUrl"))
            assertEquals("Fixes", getString("notes"))
            assertEquals(sha.lowercase(), getString("sha256"))
            // current and currentVersion describe the installed build.
            assertEquals(32, getInt("current"))
            assertEquals("1.0.0", getString("currentVersion"))
        }
    }

    @Test
    fun checkRejectsBadAddressesAndFiles() {
        // Plain http is refused, and so is an https address that redirects to http.
        assertEquals("BAD_URL", code(call("check", "url" to "http://127.0.0.1/update.json")))
        server.serve("/to-http", ByteArray(0), 301, location = "http://127.0.0.1/update.json")
        assertEquals("BAD_URL", code(call("check", "url" to server.url("/to-http"))))
        // 65,537 bytes, one past 64 KiB, is refused as BAD_JSON even though the body is only
        // spaces.
        server.serve("/big.json", ByteArray(64 * 1024 + 1) { ' '.code.toByte() })
        assertEquals("BAD_JSON", code(call("check", "url" to server.url("/big.json"))))
        server.serve("/broken.json", "{\"versionCode\":".toByteArray())
        assertEquals("BAD_JSON", code(call("check", "url" to server.url("/broken.json"))))
        // Valid JSON without a download address is refused as well.
        server.serve("/no-download.json", "{\"versionCode\":40}".toByteArray())
        assertEquals("BAD_JSON", code(call("check", "url" to server.url("/no-download.json"))))
        // An unrouted path gets the server's 404, and its status is reported in the code.
        assertEquals("HTTP_404", code(call("check", "url" to server.url("/missing.json"))))
    }

    @Test
    fun downloadStreamsTheApkWithProgressAndChecksIt() {
        // A real archive of this package at version 33.
        val apk = server.apk(app.packageName, 33)
        server.serve("/tronix-33.apk", apk)
        val events = web.start("TronixUpdater", "addListener", JSObject().put("eventName", "downloadProgress"))
        // The digest of the exact bytes is passed, so the check succeeds.
        val answer = call("download", "url" to server.url("/tronix-33.apk"), "versionCode" to 33, "sha256" to sha256(apk))
        assertTrue(answer.data.toString(), answer.ok)
        assertEquals(apk.size.toLong(), answer.data.getLong("bytes"))
        // The file is saved under a name made from the version code.
        val saved = File(app.cacheDir, "updates/tronix-33.apk")
        assertTrue(saved.readBytes().contentEquals(apk))
        val progress = web.all(events).map { it.data }
        // Progress starts at 0 and ends at 100, with total equal to the archive size.
        assertEquals(0, progress.first().getInt("percent"))
        assertEquals(100, progress.last().getInt("percent"))
        assertEquals(apk.size.toLong(), progress.last().getLong("total"))
    }

    @Test
    fun downloadRefusesWhatIsNotANewerBuildOfThisAppFromItsSigner() {
        // 32 is the installed version. Had /x.apk been fetched, the unserved path would have given
        // HTTP_404 instead of NOT_NEWER.
        assertEquals("NOT_NEWER", code(call("download", "url" to server.url("/x.apk"), "versionCode" to 32)))
        val good = server.apk(app.packageName, 34)
        server.serve("/good.apk", good)
        // A digest that does not match the bytes causes an otherwise good archive to be refused.
        assertEquals("BAD_APK", code(call("download", "url" to server.url("/good.apk"), "versionCode" to 34, "sha256" to "0".repeat(64))))
        server.serve("/other-package.apk", server.apk("live.other.app", 34))
        // Each case asks for its own version code, so each download goes to its own file name.
        assertEquals("BAD_APK", code(call("download", "url" to server.url("/other-package.apk"), "versionCode" to 35)))
        server.serve("/older.apk", server.apk(app.packageName, 31))
        // Refused when the archive itself holds 31 although 36 was asked for.
        assertEquals("BAD_APK", code(call("download", "url" to server.url("/older.apk"), "versionCode" to 36)))
        // Robolectric's archive parser reads no signers, so the host says what a device's would.
        server.serve("/other-signer.apk", server.apk(app.packageName, 34))
        // The archive info is keyed by the path the download will be saved to, so the path must
        // use the requested version code, 37.
        shadowOf(app.packageManager).setPackageArchiveInfo(File(app.cacheDir, "updates/tronix-37.apk").path,
            PackageInfo().apply { packageName = app.packageName; longVersionCode = 37; signatures = arrayOf(Signature("0badc0de")) })
        assertEquals("SIGNATURE", code(call("download", "url" to server.url("/other-signer.apk"), "versionCode" to 37)))
        server.serve("/text.apk", "not an archive".toByteArray())
        assertEquals("BAD_APK", code(call("download", "url" to server.url("/text.apk"), "versionCode" to 34)))
        // No refused download leaves a file behind in the updates folder.
        assertEquals(emptyList<String>(), File(app.cacheDir, "updates").list()!!.toList())
    }

    @Test
    fun installHandsTheApkToTheInstallerThroughTheFileProvider() {
        // Nothing has been saved for 35 yet.
        assertEquals("NO_FILE", code(call("install", "versionCode" to 35)))
        File(app.cacheDir, "updates").mkdirs()
        File(app.cacheDir, "updates/tronix-35.apk").writeBytes(server.apk(app.packageName, 35))

        // Without permission to request installs, install only reports that the permission is
        // needed and starts nothing.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val asked = call("install", "versionCode" to 35)
        assertTrue(asked.data.getBoolean("needsPermission"))
        assertFalse(asked.data.getBoolean("started"))

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // relaunch_until must be set at least 900,000 ms (15 minutes) after the call.
        val before = System.currentTimeMillis()
        val started = call("install", "versionCode" to 35)
        assertTrue(started.data.getBoolean("started"))
        val until = app.getSharedPreferences("tronix_updater", Context.MODE_PRIVATE).getLong("relaunch_until", 0)
        assertTrue(until >= before + 900_000)
        var intent = shadowOf(app).nextStartedActivity
        // Other starts may be queued ahead of it, so starts are skipped until the view intent
        // appears.
        while (intent.action != Intent.ACTION_VIEW) intent = shadowOf(app).nextStartedActivity
        // The file is shared as a content URI under the updates path of the file provider, with
        // read permission granted to whatever opens it.
        assertEquals("content://live.tronix.tv.fileprovider/updates/tronix-35.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
