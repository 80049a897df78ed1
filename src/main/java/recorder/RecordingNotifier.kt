package recorder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.util.UUID
import live.tronix.tv.R
import live.tronix.tv.dvr.RecordingService
import live.tronix.tv.dvr.UnsupportedSourceException
import org.json.JSONObject
import text.displayName

/** Starts recordings and makes the notice shown while they run. */
object RecordingNotifier {
    private const val CHANNEL = "recordings"
    const val NOTIFICATION_ID = 4712

    /**
     * Records [url] into a new file named after [fileName] on the volume [volumeId] (internal storage
     * when null, the network folder when "net"), for [durationMs] or, when 0, until stopped. [id] names the recording, a new one when
     * null; [scheduled] marks a recording that a schedule started.
     */
    @JvmStatic
    fun startRecording(
        durationMs: Long, context: Context, url: String, channel: String, fileName: String,
        volumeId: String?, id: String?, scheduled: Boolean,
    ): RecordingStorage {
        try {
            checkSource(url)
        } catch (e: UnsupportedSourceException) {
            return FailureResult(e.message ?: "unsupported")
        }
        val app = context.applicationContext
        // The network folder's recordings are written here first, then moved onto the share.
        val net = if (volumeId == "net") RecordingStorage.loadProfile(app) ?: return FailureResult("Drive not available") else null
        val volume = if (net == null) RecordingStorage.volumes(context).firstOrNull { it.id == (volumeId ?: "internal") }
            ?: return FailureResult("Drive not available") else null
        if (volume?.writable == false) return FailureResult("Drive is read-only")
        val dir = volume?.dir ?: File(app.filesDir, "Uploads")
        val label = volume?.label ?: net!!.label
        val entry = synchronized(RecordingStorage.lock) {
            if (!dir.isDirectory && !dir.mkdirs()) return FailureResult("Could not create the recordings folder")
            // createNewFile claims the first free name.
            val file = File(dir, RecordingStorage.freeName(RecordingStorage.sanitize(fileName)) { !File(dir, it).createNewFile() })
            val now = System.currentTimeMillis()
            val entry = RecordingEntry(id ?: UUID.randomUUID().toString(), url, channel, file, now,
                if (durationMs > 0) now + durationMs else 0L, scheduled)
            val saved = RecordingStorage.readRecordings(app).put(JSONObject().put("id", entry.id)
                .put("path", if (net != null) SmbPaths.path(net, file.name) else file.absolutePath).put("net", net != null)
                .put("channel", channel).put("startedAt", now).put("volumeId", volume?.id ?: "net").put("volumeLabel", label))
            RecordingStorage.writeRecordings(app, saved)
            RecordingService.recordings[entry.id] = entry
            entry
        }
        try {
            ContextCompat.startForegroundService(app, Intent(app, RecordingService::class.java))
        } catch (e: IllegalStateException) {
            // Refused, as a start from the background is on Android 12 and later: the recording is undone.
            synchronized(RecordingStorage.lock) {
                RecordingService.recordings.remove(entry.id)
                val saved = RecordingStorage.readRecordings(app)
                (saved.length() - 1 downTo 0).filter { saved.optJSONObject(it)?.optString("id") == entry.id }.forEach(saved::remove)
                RecordingStorage.writeRecordings(app, saved)
                entry.file.delete()
            }
            return FailureResult("Recording could not start")
        }
        if (net != null) {
            RecordingMonitor.add(app, UploadJob(entry.id, SmbPaths.root(net), null, label, 0L, entry.file.absolutePath))
            RecordingMonitor.ensureStarted(app)
        }
        return StartResult(entry.id, displayName(entry.file.name), label)
    }

    /** Only a stream that comes as bytes over http(s) can be written to a file; a playlist cannot. */
    private fun checkSource(url: String) {
        val uri = Uri.parse(url)
        if (uri.scheme?.lowercase() !in setOf("http", "https") || uri.path.orEmpty().endsWith(".m3u8", true)) {
            throw UnsupportedSourceException("This source cannot be recorded")
        }
    }

    /** The ongoing notice naming what is being recorded. */
    @JvmStatic
    fun notice(context: Context): Notification {
        if (Build.VERSION.SDK_INT >= 26) {
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        }
        val running = RecordingService.recordings.values.filter { !it.finished }
        return NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(running.joinToString { (if (it.scheduled) "⏰ " else "● ") + (it.name ?: displayName(it.file.name)) })
            .setOngoing(true)
            .build()
    }
}
