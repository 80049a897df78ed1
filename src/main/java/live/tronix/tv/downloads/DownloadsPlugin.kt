/*
 * Bridges a web front end to a background download service through a Capacitor plugin: web calls
 * add, pause, resume, remove and forget download rows, and the plugin sends back a JSON snapshot
 * of every row plus the storage volumes. Each change from the service, a web call or a drive mount
 * goes through changedSoon, which collapses bursts into one list rebuild on a worker thread.
 * Lifecycle callbacks and hold() update the playing line and the visibility flags under the plugin
 * lock, then pass the resulting hold line to the service on one serial executor. That executor
 * also runs lock, forget and resume work, so those calls reach the service in the order they were
 * issued.
 */
package live.tronix.tv.downloads

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import compat.ReceiverCompat
import engine.DownloadEntry
import engine.FileExts
import engine.JobAction
import engine.SourceUrls
import java.io.File
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import permissions.PermissionRequester
import storage.RecordingStorage

@CapacitorPlugin(name = "TronixDownloads")
class DownloadsPlugin : Plugin() {

    /**
     * Main-looper handler that owns the delayed emit and resume runnables, so handleOnDestroy can
     * cancel them by identity.
     */
    val main = Handler(Looper.getMainLooper())

    /** Builds the list on its own thread and tells the web side it changed. */
    private val emit = Runnable { Thread({ emitChanged() }, "tronix-downloads-list").start() }

    /** Runs hold, lock, forget and resume work off the main thread, one task at a time, in order. */
    private val serial: ExecutorService =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "tronix-downloads-hold").apply { isDaemon = true }
        }

    /** The line currently playing; handed to the service while on screen or playing in the background. */
    var playingLine: String? = null
    /**
     * Starts true because the plugin loads while the app is visible; the lifecycle callbacks keep
     * it current after that.
     */
    var onScreen = true

    /** Whether playback goes on with the app in the background. */
    var playsBehind = false

    private var mountReceiver: BroadcastReceiver? = null

    /**
     * Runs [hold] under the plugin lock, then hands the line that should hold
     * downloads back to the service on [serial]; [then] runs after that.
     */
    private fun applyHold(hold: () -> Unit, then: (() -> Unit)? = null) {
        // The line is read inside the same lock as the mutation, so the value sent matches the
        // flags just set. For example, with onScreen false and playsBehind false, it yields null
        // even though playingLine is still set.
        val line = synchronized(this) {
            hold()
            if (!onScreen && !playsBehind) null else playingLine
        }
        // The service call and then() run on serial, so holds reach the service in call order. A
        // failed setHold is only logged, and then() still runs, so a pending web call is always
        // resolved.
        serial.execute {
            try {
                DownloadService.setHold(context, line)
            } catch (e: Throwable) {
                Log.w(TAG, "Hold not applied (${e.javaClass.simpleName})")
            }
            then?.invoke()
        }
    }

    /** Restarts pending downloads on [serial]; posted [START_GRACE_MS] after load. */
    val resumeLater = Runnable { serial.execute { resumeIfPending() } }

    /** Starts the service when it isn't running and some download still needs it. */
    private fun resumeIfPending() {
        try {
            // Only a missing service is started; the check skips startWork when the service is
            // already running or when no row passes DownloadRules.needsResume.
            DownloadService.startIfPending(context)
        } catch (e: Throwable) {
            Log.w(TAG, "Downloads not resumed (${e.javaClass.simpleName})")
        }
    }

    /** Coalesces change events into one list refresh. */
    fun changedSoon() { main.removeCallbacks(emit); main.postDelayed(emit, 300) }
    private fun emitChanged() {
        try { notifyListeners("changed", listJson()) } catch (e: Throwable) {
            Log.w(TAG, "Downloads list failed (${e.javaClass.simpleName})")
        }
    }

    /**
     * current is the id of the running job, or null. hasFile decides whether the final or the
     * partial file represents the row.
     */
    private fun itemJson(d: DownloadEntry, current: String?): JSObject {
        // A failed "unconfirmed" download still counts as having its file when the file is there.
        val hasFile = d.status == "done" ||
            (d.status == "failed" && d.reason == "unconfirmed" && d.finalFile().isFile)
        val file = if (hasFile) d.finalFile() else d.partialFile()
        // available needs the row's folder to exist, and the finished file too when one is
        // expected, so a row on an unmounted drive reads as unavailable.
        val available = File(d.dir).isDirectory && (!hasFile || file.isFile)
        // The size on disk is used only for rows that are not running; the running row keeps its
        // stored byte count.
        val haveBytes = if (available && file.isFile && current != d.id) file.length() else d.bytes
        // A finished download whose file is gone while its folder is still there reads as failed/missing.
        val state = when {
            // This applies only when the folder exists. If the folder is gone, as when a drive is
            // unplugged, a done row stays done with available false rather than turning into
            // failed/missing.
            d.status == "done" && !d.finalFile().isFile && File(d.dir).isDirectory -> "failed"
            else -> d.status
        }
        val reason = when {
            d.status == "done" && !d.finalFile().isFile && File(d.dir).isDirectory -> "missing"
            else -> d.reason
        }
        val it = JSObject()
        it.put("id", d.id)
        it.put("key", d.key)
        it.put("title", d.title)
        it.put("state", state)
        it.put("reason", reason)
        it.put("bytes", haveBytes)
        it.put("total", d.total)
        it.put("addedAt", d.addedAt)
        it.put("doneAt", d.doneAt)
        it.put("retryAt", d.retryAt)
        it.put("volumeId", d.volumeId)
        it.put("volumeLabel", d.volumeLabel)
        it.put("removable", d.removable)
        it.put("available", available)
        it.put("running", current == d.id)
        // An empty string stands for no playable file; a file URI is given only when the finished
        // file exists and its folder is present.
        it.put("playUrl", if (hasFile && available) Uri.fromFile(d.finalFile()).toString() else "")
        it.put("meta", d.meta)
        return it
    }

    private fun volumesJson(): JSArray {
        val arr = JSArray()
        for (v in RecordingStorage.listVolumes(context)) {
            val o = JSObject()
            o.put("id", v.id); o.put("label", v.label)
            o.put("removable", v.removable); o.put("writable", v.writable)
            o.put("freeBytes", v.freeBytes()); o.put("totalBytes", v.totalBytes())
            arr.put(o)
        }
        return arr
    }

    /**
     * usedBytes is the sum of each item's reported bytes, so it mixes on-disk sizes and stored
     * counts in the same way itemJson does.
     */
    private fun listJson(): JSObject {
        val current = DownloadService.currentJob.value?.id
        val items = JSArray()
        val db = DownloadService.database(context)
        var used = 0L
        for (d in db.all()) { val it = itemJson(d, current); items.put(it); used += it.optLong("bytes", 0) }
        return JSObject().also { it.put("items", items); it.put("usedBytes", used); it.put("volumes", volumesJson()) }
    }

    override fun load() {
        super.load()
        // From here on, every state change in the service schedules a debounced list refresh.
        DownloadService.downloadState = { changedSoon() }
        // The resume check waits START_GRACE_MS (8 s) after load before it runs on serial.
        main.postDelayed(resumeLater, START_GRACE_MS)
        // A newly mounted drive can bring back downloads stored on it.
        val mountWatcher = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                changedSoon()
            }
        }
        try {
            // Mount broadcasts carry a file: data URI, so the filter needs this scheme to match
            // them.
            val filter = IntentFilter(Intent.ACTION_MEDIA_MOUNTED).apply { addDataScheme("file") }
            ReceiverCompat.registerReceiver(context, mountWatcher, filter)
            // The receiver is kept only after registration succeeds, so handleOnDestroy
            // unregisters only a receiver that was registered.
            mountReceiver = mountWatcher
        } catch (e: Throwable) {
            Log.w(TAG, "No drive watcher (${e.javaClass.simpleName})")
        }
    }

    /**
     * Start and resume both mark the app as on screen; stop clears the flag, and the hold then
     * depends on playsBehind.
     */
    override fun handleOnStart() { applyHold({ onScreen = true }); super.handleOnStart() }
    override fun handleOnResume() { applyHold({ onScreen = true }); super.handleOnResume() }
    override fun handleOnStop() { applyHold({ onScreen = false }); super.handleOnStop() }

    override fun handleOnDestroy() {
        // Pending emits and resume checks are cancelled first, so none of them runs after the
        // plugin is torn down.
        main.removeCallbacks(emit); main.removeCallbacks(resumeLater)
        mountReceiver?.let { try { context.unregisterReceiver(it) } catch (ignored: Throwable) {} }
        mountReceiver = null
        DownloadService.downloadState = null
        // Clearing playingLine makes the line sent to the service null, which releases any hold.
        try { applyHold({ playingLine = null; onScreen = false }) } catch (ignored: Throwable) {}
        // The hold just queued still runs; then the worker thread ends.
        serial.shutdown()
        super.handleOnDestroy()
    }

    // ---- jobs --------------------------------------------------------------

    @PluginMethod
    fun enqueue(call: PluginCall) {
        val url = call.getString("url", null)
        val key = call.getString("key", null)?.takeIf { !it.isBlank() }
        val title = call.getString("title", null)?.trim()?.takeIf { it.isNotEmpty() }?.take(200)
        // A title that is blank after trimming counts as missing. Titles are trimmed and cut to
        // 200 characters.
        if (url == null || url.isBlank() || key == null || title == null) {
            call.reject("url, key and title required", null as String?, null as Exception?); return
        }
        val db = DownloadService.database(context)
        // The lookup is by key, not id, so enqueuing the same key again returns the existing row's
        // id with existed true.
        val existing = synchronized(db.lock) { db.readAll().firstOrNull { it.key == key } }
        if (existing != null) {
            if (existing.status == "failed" || existing.status == "paused") {
                // For a failed or paused row, the new url replaces the stored source before the
                // retry.
                SourceUrls.put(context, existing.id, url)
                DownloadService.retry(context, existing.id); changedSoon()
                call.resolve(JSObject().also { it.put("id", existing.id); it.put("existed", true) }); return
            }
            // Any other state: the existing download stands and no second one is created.
            call.resolve(JSObject().also { it.put("id", existing.id); it.put("existed", true) }); return
        }
        val volume = RecordingStorage.findVolume(context, call.getString("volumeId", null))
        val parent = volume?.filesDir?.parentFile
        if (volume == null || parent == null || !volume.writable) {
            call.reject("drive", "drive", null as Exception?); return
        }
        val dir = File(parent, FOLDER)
        if (!dir.isDirectory && !dir.mkdirs()) { call.reject("drive", "drive", null as Exception?); return }
        // The id is "d" plus the first 16 hex digits of a random UUID with its dashes removed, for
        // example "d" followed by "123e4567e89b12d3".
        val id = "d" + UUID.randomUUID().toString().replace("-", "").take(16)
        // The row starts queued with a byte count of 0 and a total of -1. meta is capped at 8000
        // characters and defaults to "{}". expected becomes -1 when it is absent or not positive.
        val entry = DownloadEntry(
            id, key, title, FileExts.sanitize(call.getString("ext", null)), dir.absolutePath,
            volume.id, volume.label, volume.removable,
            call.getString("line", null) ?: "", "queued",
            "", 0L, -1L,
            System.currentTimeMillis(), 0L, 0, 0L,
            call.getString("meta", null)?.take(8_000) ?: "{}",
            call.getDouble("expected")?.toLong()?.takeIf { it > 0 } ?: -1L,
            false,
        )
        // The source url is stored before the row becomes visible to the service.
        SourceUrls.put(context, id, url)
        // The read, filter and write happen under the database lock, so a concurrent writer cannot
        // interleave. Any row with the same key is replaced, so only one row exists per key.
        synchronized(db.lock) {
            val list = db.readAll()
            list.removeAll { it.key == entry.key }
            list.add(entry)
            db.replaceAll(list)
        }
        // The service is started only when it is not already running; a running service picks up
        // the queued row.
        if (!DownloadService.isServiceRunning(context)) DownloadService.startWork(context)
        changedSoon()
        call.resolve(JSObject().also { it.put("id", id); it.put("existed", false) })
        // This runs after resolve, so the web call does not wait on the permission prompt.
        askForNoticeOnce()
    }

    @PluginMethod
    fun pause(call: PluginCall) {
        val id = call.getString("id", null) ?: return call.reject("id required", null as String?, null as Exception?)
        // Pauses with an empty reason string.
        DownloadService.pauseDownload(context, id, "")
        changedSoon(); call.resolve()
    }

    /** Re-queues a download; `url`, when given, replaces its source first. Without a source it is rejected. */
    @PluginMethod
    fun resume(call: PluginCall) {
        val id = call.getString("id", null) ?: return call.reject("id required", null as String?, null as Exception?)
        call.getString("url", null)?.takeIf { !it.isBlank() }?.let { SourceUrls.put(context, id, it) }
        // The url from this call, if any, is stored before the check, so a fresh url lets a row
        // with no source resume.
        if (SourceUrls.get(context, id) == null) return call.reject("source", "source", null as Exception?)
        DownloadService.retry(context, id); changedSoon(); call.resolve()
    }

    @PluginMethod
    fun remove(call: PluginCall) {
        val id = call.getString("id", null) ?: return call.reject("id required", null as String?, null as Exception?)
        val job = DownloadService.currentJob
        // A running download is told to delete itself; otherwise its files are deleted here.
        val was = synchronized(job.lock) {
            val current = job.value
            if (current != null && current.id == id) {
                current.stop(JobAction.DELETE, null)
                true
            } else {
                val entry = DownloadService.database(context).find(id)
                if (entry != null) {
                    try { entry.partialFile().delete() } catch (ignored: Throwable) {}
                    try { entry.finalFile().delete() } catch (ignored: Throwable) {}
                }
                false
            }
        }
        // The source url is forgotten here only when the row was not the running job.
        if (!was) SourceUrls.forget(context, id)
        DownloadService.cleanup(); changedSoon(); call.resolve()
    }

    @PluginMethod
    fun setLocked(call: PluginCall) {
        // A missing locked argument is treated as false.
        val locked = call.getBoolean("locked", false) == true
        serial.execute {
            try { DownloadService.setLocked(context, locked) } catch (e: Throwable) {
                Log.w(TAG, "Lock not applied (${e.javaClass.simpleName})")
            }
            // The call resolves on serial after setLocked, so the web side sees it complete in
            // order with earlier hold and forget work.
            call.resolve()
        }
    }

    /** Forgets the listed downloads, or all of them with `all:true`. */
    @PluginMethod
    fun forget(call: PluginCall) {
        val all = call.getBoolean("all", false) == true
        // An ids array that cannot be read as strings is treated as absent.
        val ids = try { call.getArray("ids")?.toList<String>() } catch (e: Throwable) { null }
        // With no ids and no all flag, the call resolves at once and nothing is queued.
        if (!all && (ids == null || ids.isEmpty())) return call.resolve()
        serial.execute {
            // Passing null asks the service to forget every row.
            try { DownloadService.forget(context, if (all) null else ids) } catch (e: Throwable) {
                Log.w(TAG, "Not forgotten (${e.javaClass.simpleName})")
            }
            changedSoon(); call.resolve()
        }
    }

    /** Sets the playing line (blank or missing clears it) and whether it plays in the background. */
    @PluginMethod
    fun hold(call: PluginCall) {
        // A blank line becomes null, which clears the playing line.
        val line = call.getString("line", null)?.takeIf { !it.isBlank() }
        val free = call.getBoolean("background", false) == true
        applyHold(
            hold = {
                playingLine = line
                playsBehind = free
            },
            then = { call.resolve() },
        )
    }

    /**
     * Builds the list on the caller's thread rather than through the debounced emit.
     */
    @PluginMethod
    fun list(call: PluginCall) = call.resolve(listJson())

    @PluginMethod
    fun volumes(call: PluginCall) = call.resolve(JSObject().apply { put("volumes", volumesJson()) })

    /** Asks for the notification permission once per install, on Android 13 and later. */
    private fun askForNoticeOnce() {
        // Below API 33 notifications need no runtime permission, so nothing is asked.
        if (Build.VERSION.SDK_INT < 33) return
        if (ReceiverCompat.checkPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_ASKED_NOTICE, false)) return
        val act = activity ?: return
        // The flag is saved before the request, so the prompt is counted as asked even if the
        // request throws.
        prefs.edit().putBoolean(KEY_ASKED_NOTICE, true).apply()
        act.runOnUiThread {
            try {
                PermissionRequester.request(act, arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTICE_PERM_REQ)
            } catch (e: Throwable) {
                Log.w(TAG, "notification permission not asked (${e.javaClass.simpleName})")
            }
        }
    }

    /**
     * FOLDER names the subfolder under the volume's parent directory where download files are
     * stored. NOTICE_PERM_REQ is the request code passed to PermissionRequester.
     */
    companion object {
        const val FOLDER = "Saved"
        const val START_GRACE_MS = 8_000L
        private const val TAG = "TronixDownloads"
        private const val PREFS = "tronix_downloads"
        private const val KEY_ASKED_NOTICE = "asked_notice_permission"
        private const val NOTICE_PERM_REQ = 4712
    }
}
