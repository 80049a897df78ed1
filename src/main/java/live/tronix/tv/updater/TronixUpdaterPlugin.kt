package live.tronix.tv.updater

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

import kotlin.text.Charsets

import live.tronix.tv.security.TamperGuard

import org.json.JSONException
import org.json.JSONObject

/**
 * The "Test updates" backend — turns an update address into a downloaded APK
 * and hands it to the system installer. HTTP, hash and file-name questions
 * are answered by [TestUpdate]; what follows is only wiring.
 */
@CapacitorPlugin(name = "TronixUpdater")
class TronixUpdaterPlugin : Plugin() {

    /**
     * Daemon threads, so a pending check or download never keeps the process alive. The pool grows
     * per task; only downloads are serialised, by DOWNLOAD_LOCK.
     */
    private val io = Executors.newCachedThreadPool { r ->
        Thread(r, "TronixUpdater").apply { isDaemon = true }
    }

    /**
     * TestUpdate opens every connection through this function, so it never touches
     * HttpURLConnection itself.
     */
    private val http = TestUpdate.Http { url -> UrlAnswer.open(url) }

    private val updatesDir: File get() = File(context.cacheDir, "updates")

    override fun load() {
        super.load()
        // Drop whatever an earlier run left in the updates directory.
        io.execute { runCatching { cleanUp(32, null) } }
    }

    @PluginMethod
    fun check(call: PluginCall) {
        // A missing url becomes "", so the https check below decides the null and blank cases
        // alike.
        val url = call.getString("url")?.trim().orEmpty()
        if (!TestUpdate.isHttps(url)) {
            call.reject("The update address must start with https://", "BAD_URL")
            return
        }
        io.execute {
            try {
                // Only a JSON parse error is remapped to BAD_JSON here. Failures from readSmall
                // reach fail() with their own codes.
                val answer = try {
                    val text = String(
                        TestUpdate.readSmall(
                            TestUpdate.cacheBusted(url, System.currentTimeMillis()),
                            http,
                        ),
                        Charsets.UTF_8,
                    )
                    JSONObject(text)
                } catch (e: JSONException) {
                    throw TestUpdate.Failure("BAD_JSON", "Not an update file")
                }
                // optInt gives 0 when versionCode is absent or not a number. 32 is this build's
                // version code, also reported as "current".
                val candidate = answer.optInt("versionCode", 0)
                val downloadUrl = answer.text("downloadUrl")
                val sha = TestUpdate.sha256Or(answer.text("sha256"))
                val available = TestUpdate.isNewer(candidate, 32)
                // A newer answer with no way to fetch it is a broken file.
                if (available && !TestUpdate.isHttps(downloadUrl)) {
                    throw TestUpdate.Failure("BAD_JSON", "No https download address")
                }
                cleanUp(32, null) // the previous offer is void
                call.resolve(
                    JSObject()
                        .put("available", available)
                        .put("version", answer.text("version").take(40))
                        .put("versionCode", candidate)
                        .put("downloadUrl", downloadUrl)
                        .put("notes", answer.text("notes").take(300))
                        .put("sha256", sha ?: "")
                        .put("current", 32)
                        .put("currentVersion", "1.0.0"),
                )
            } catch (t: Throwable) {
                fail(call, "check", t)
            }
        }
    }

    @PluginMethod
    fun download(call: PluginCall) {
        val url = call.getString("url")?.trim().orEmpty()
        val versionCode = call.getInt("versionCode") ?: 0
        // The expected hash of the APK, if the caller gave one.
        val pledge = TestUpdate.sha256Or(call.getString("sha256"))
        if (!TestUpdate.isHttps(url)) {
            call.reject("The download address must start with https://", "BAD_URL")
            return
        }
        // This uses the caller's number, which only names the file. The archive's own version code
        // is checked again by isNewerTronix.
        if (!TestUpdate.isNewer(versionCode, 32)) {
            call.reject("Not newer than this build", "NOT_NEWER")
            return
        }
        io.execute {
            // Serialised so that two downloads never delete or replace a file
            // the other is still working with.
            synchronized(DOWNLOAD_LOCK) {
                try {
                    val dir = updatesDir
                    // Reuse an already downloaded file only if it is a newer
                    // build of this package and matches the expected hash.
                    var apk = File(dir, TestUpdate.apkName(versionCode))
                    // Cheap checks come first, so the file is hashed only when it exists, parses
                    // and a hash was pledged.
                    val cached = apk.isFile && apk.length() > 0 &&
                        isNewerTronix(apk) &&
                        (pledge == null || TestUpdate.sha256Of(apk) == pledge)
                    if (!cached) {
                        cleanUp(32, versionCode)
                        apk = TestUpdate.download(url, dir, versionCode, http) { percent, bytes, total ->
                            notifyListeners(
                                "downloadProgress",
                                JSObject()
                                    .put("percent", percent)
                                    .put("bytes", bytes)
                                    .put("total", total),
                            )
                        }
                        // A fresh download gets the same checks as a cached file. Without a
                        // pledge, only the package name and version decide.
                        if (!isNewerTronix(apk) ||
                            (pledge != null && TestUpdate.sha256Of(apk) != pledge)
                        ) {
                            apk.delete() // never let install offer it
                            throw TestUpdate.Failure("BAD_APK", "Not a newer build of this app")
                        }
                    }
                    // The APK must share a signer with this installed build,
                    // or it never reaches the installer.
                    val mine = TamperGuard.signerFingerprints(context)
                    val theirs = TamperGuard.archiveSignerFingerprints(context, apk)
                    if (mine.isNotEmpty() && theirs.isNotEmpty() && mine.none { it in theirs }) {
                        apk.delete()
                        throw TestUpdate.Failure("SIGNATURE", "Signed with another key")
                    }
                    // bytes is the length of the file actually kept, cached or fresh.
                    call.resolve(JSObject().put("versionCode", versionCode).put("bytes", apk.length()))
                } catch (t: Throwable) {
                    fail(call, "download", t)
                }
            }
        }
    }

    @PluginMethod
    fun install(call: PluginCall) {
        val apk = TestUpdate.readyApk(updatesDir, 32, call.getInt("versionCode"))
        if (apk == null) {
            call.reject("Nothing downloaded to install", "NO_FILE")
            return
        }
        // Without the install-unknown-apps permission, send the user to its settings first.
        if (Build.VERSION.SDK_INT >= 26 && !context.packageManager.canRequestPackageInstalls()) {
            // This resolves rather than rejects, so the caller can explain the permission and
            // retry install.
            call.resolve(
                JSObject().put("needsPermission", true).put("settingsOpened", openInstallPermission())
                    .put("started", false),
            )
            return
        }
        // 900000 ms is 15 minutes. The flag is written before the installer opens because after
        // the upgrade this process is gone.
        try {
            // The upgrade kills this process; leave a time-limited flag so the
            // app can be reopened once the new package is in place.
            context.getSharedPreferences("tronix_updater", Context.MODE_PRIVATE).edit()
                .putLong(
                    "relaunch_until",
                    System.currentTimeMillis() + 900000L,
                )
                .apply()
            // The authority must match a FileProvider declared as packageName + ".fileprovider"
            // that exposes the updates directory. Otherwise this throws and the call rejects with
            // INSTALL_FAILED.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
            // The read grant lets the installer open the content URI. Without it the installer
            // cannot read the APK.
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            start(intent)
            // started means the installer opened, not that the package was installed.
            call.resolve(JSObject().put("needsPermission", false).put("started", true))
        } catch (t: Throwable) {
            Log.w(TAG, "The installer did not open (${t::class.java.simpleName})")
            call.reject("Couldn't open the installer", "INSTALL_FAILED")
        }
    }

    /**
     * Best-effort jump to the system screen where installing unknown apps is
     * allowed. Tries each candidate screen in turn and returns whether one
     * opened.
     */
    private fun openInstallPermission(): Boolean {
        // Most specific screen first. The loop stops at the first one that opens.
        val targets = mutableListOf<Intent>()
        if (Build.VERSION.SDK_INT >= 26) {
            // The per-app permission screen.
            targets += Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            )
            // …then the permission's list of all apps.
            targets += Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        }
        // Last resort: the general security settings page.
        targets += Intent(Settings.ACTION_SECURITY_SETTINGS)
        for (intent in targets) {
            try {
                start(intent)
                return true
            } catch (t: ActivityNotFoundException) {
                // Not on this device — try the next candidate.
            } catch (t: SecurityException) {
                // Not reachable from here — try the next candidate.
            }
        }
        Log.w(TAG, "No install-permission screen on this box")
        return false
    }

    private fun start(intent: Intent) {
        // Without an activity, the intent needs a new task.
        val live = activity
        if (live != null) live.startActivity(intent) else context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Confirms the archive parses, carries our package name and is newer than this build. */
    private fun isNewerTronix(apk: File): Boolean {
        // A parse exception and a null PackageInfo both count as "not newer".
        val info = runCatching {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageArchiveInfo(apk.path, 0)
        }.getOrNull() ?: return false
        // Compares the full long version code, so a version code above Int range still counts as
        // newer.
        return info.packageName == context.packageName &&
            PackageInfoCompat.getLongVersionCode(info) > 32L
    }

    private fun cleanUp(current: Int, keep: Int?) {
        val dir = updatesDir
        // list() is null when the directory is missing or unreadable, and then nothing is deleted.
        dir.list()?.toList()?.let { names ->
            TestUpdate.stale(names, current, keep).forEach { File(dir, it).delete() }
        }
    }

    private fun fail(call: PluginCall, what: String, t: Throwable) {
        // Only the code and the exception's class name are logged, never its message.
        val code = TestUpdate.codeFor(t)
        Log.w(TAG, "$what failed: $code (${t::class.java.simpleName})")
        call.reject("Test update $what failed", code)
    }

    /**
     * optString returns the text "null" for a JSON null, so isNull is checked first. Missing and
     * null keys both give "".
     */
    private fun JSONObject.text(key: String): String =
        if (isNull(key)) "" else optString(key).trim()

    /** Adapts [HttpURLConnection] to the [TestUpdate.Answer] the guts expect. */
    private class UrlAnswer(private val c: HttpURLConnection) : TestUpdate.Answer {
        override val code: Int get() = c.responseCode
        override val length: Long get() = c.contentLengthLong
        override fun header(name: String): String? = c.getHeaderField(name)
        override fun body(): InputStream = c.inputStream
        // let { } drops the Result so close returns Unit. Disconnect errors are ignored.
        override fun close() = runCatching { c.disconnect() }.let { }

        companion object {
            fun open(url: String): UrlAnswer {
                val c = URL(url).openConnection() as HttpURLConnection
                // A 3xx response is returned as is, not followed, so TestUpdate sees the redirect
                // code itself.
                c.instanceFollowRedirects = false
                // 15 s to connect, then up to 30 s between reads.
                c.connectTimeout = 15000
                c.readTimeout = 30000
                c.useCaches = false
                // Ask for fresh, unencoded bytes so hashes match what the server holds.
                c.setRequestProperty("Cache-Control", "no-cache")
                c.setRequestProperty("Accept-Encoding", "identity")
                return UrlAnswer(c)
            }
        }
    }

    private companion object {
        const val TAG = "Tronix-TestUpdate"
        /**
         * Kept in the companion so downloads from every plugin instance share one lock.
         */
        val DOWNLOAD_LOCK = Any()
    }
}
