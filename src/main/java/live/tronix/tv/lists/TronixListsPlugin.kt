package live.tronix.tv.lists

import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.Executors

/**
 * Capacitor bridge for list downloads.
 *
 * [fetch] runs [ListDownload] on a background pool and resolves with the path of the filtered
 * file on disk. [release] unlinks files this plugin issued.
 */
@CapacitorPlugin(name = "TronixLists")
class TronixListsPlugin : Plugin() {
    // Background pool (not the Capacitor message-queue thread), shut down on destroy.
    // fetch never throws — failures end in a rejected call (see run).
    private val pool = Executors.newCachedThreadPool()
    private val tag = "Tronix-Lists"

    override fun load() {
        super.load()
        // Unlink list files left over from an earlier session.
        quietly("sweep") {
            // No fetch has run yet at load, so anything older than one second belongs to an
            // earlier session.
            val staleBefore = System.currentTimeMillis() - 1_000
            dir().listFiles()?.forEach { if (it.lastModified() < staleBefore) drop(it) }
        }
    }

    override fun handleOnDestroy() {
        super.handleOnDestroy()
        pool.shutdownNow() // stop in-flight downloads so the cached pool can't leak threads
    }

    @PluginMethod
    fun fetch(call: PluginCall) {
        val url = call.getString("url")
        if (url.isNullOrBlank()) {
            call.reject("url required")
            return
        }
        // Connect timeout defaults to 15 s and is clamped to 1–120 s. Read timeout defaults to 20
        // s and is clamped to 1–300 s. For example, 500 becomes 1000.
        val connectTimeout = (call.getInt("connectTimeout") ?: 15_000).coerceIn(1_000, 120_000)
        val readTimeout = (call.getInt("readTimeout") ?: 20_000).coerceIn(1_000, 300_000)
        // Empty strings are dropped and duplicates collapse. An array that ends up empty becomes
        // null, the same as omitting `keep`.
        val keep =
            call.getArray("keep")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optString(it, "").takeIf { s -> s.isNotEmpty() } }
                    .toSet().takeIf { it.isNotEmpty() }
            }
        try {
            pool.execute { run(call, url, connectTimeout, readTimeout, keep) }
        } catch (_: Exception) { // RejectedExecutionException if the plugin was torn down under us
            call.reject("lists unavailable", "UNAVAILABLE")
        }
    }

    private fun run(
        call: PluginCall,
        url: String,
        connectTimeout: Int,
        readTimeout: Int,
        keep: Set<String>?,
    ) {
        // Reap staged list files older than STALE_MS.
        quietly("sweep") {
            // Each fetch removes files older than 10 minutes, so a caller must use a returned path
            // within that window.
            val staleBefore = System.currentTimeMillis() - STALE_MS
            dir().listFiles()?.forEach { if (it.lastModified() < staleBefore) drop(it) }
        }
        val res = JSObject()
        try {
            val t0 = System.currentTimeMillis()
            val r = ListDownload.fetch(url, connectTimeout, readTimeout, keep, dir())
            // Only files over 1 MiB are logged, with size in KB, item count and elapsed time.
            if (r.file != null && r.bytes > BIG_BYTES) {
                Log.i(tag, "list ${r.bytes / 1024} KB, ${r.items} items, ${System.currentTimeMillis() - t0} ms")
            }
            res.put("status", r.status)
            res.put("bytes", r.bytes)
            res.put("items", r.items)
            r.file?.let { res.put("path", it.absolutePath) }
        } catch (t: Throwable) {
            // A failure while rejecting is log-only — there is no channel left.
            // File trouble gets a dedicated code.
            val name = t.javaClass.simpleName
            val code = if (t is ListDownload.FileTrouble) "FILE" else name
            try {
                // The message is the exception class name only, so the exception text never
                // reaches JS.
                call.reject(name, code)
            } catch (secondary: Throwable) {
                Log.w(tag, "reject failed (${secondary.javaClass.simpleName})")
            }
            return
        }
        // A resolve failure has no further channel — log-only, and the staged file stays for the stale sweep.
        quietly("resolve") { call.resolve(res) }
    }

    @PluginMethod
    fun release(call: PluginCall) {
        // Only unlink a path this plugin issued (a direct child of our own dir), so `release`
        // can't be used to delete arbitrary app files.
        val path = call.getString("path")
        if (!path.isNullOrBlank()) {
            try {
                val f = File(path)
                // Canonical paths resolve "..", so for example "<dir>/../x/f" has parent "x" and
                // is refused.
                if (f.parentFile?.canonicalPath == dir().canonicalPath) drop(f)
            } catch (_: Exception) {}
        }
        // Always resolves, even when the path is missing, outside the dir, or the delete fails.
        call.resolve()
    }

    private fun drop(f: File) {
        // Best-effort truncate before unlinking.
        try {
            // An open failure, such as a missing file, is ignored, and delete is still attempted.
            RandomAccessFile(f, "rw").use { it.setLength(0) }
        } catch (_: Exception) {
        }
        f.delete()
    }

    private inline fun quietly(
        what: String,
        block: () -> Unit,
    ) = try {
        block()
    } catch (t: Throwable) {
        // Catches Throwable so sweep and resolve failures never escape onto the pool thread.
        Log.w(tag, "$what failed (${t.javaClass.simpleName})")
    }

    // Staging dir for downloaded list files, under cacheDir.
    private fun dir() = File(context.cacheDir, DIR)

    private companion object {
        const val BIG_BYTES = 1_048_576L
        const val DIR = "xtream-lists"
        const val STALE_MS = 600_000L
    }
}
