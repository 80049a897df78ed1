package recorder

import android.content.Context
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import java.io.File
import java.io.RandomAccessFile
import java.util.EnumSet
import org.json.JSONArray
import org.json.JSONObject

/**
 * Moves recordings meant for the network folder onto it, while they grow and once they are done;
 * the jobs are kept in uploads.json, so a restart goes on where it stopped.
 */
object RecordingMonitor {
    private var worker: Thread? = null

    @JvmStatic fun isActive(context: Context): Boolean = jobs(context).isNotEmpty()

    @JvmStatic
    fun ensureStarted(context: Context) = synchronized(this) {
        if (worker?.isAlive == true) return
        val app = context.applicationContext
        worker = Thread({ work(app) }, "tronix-uploads").apply { isDaemon = true; start() }
    }

    @JvmStatic
    fun activeUploads(context: Context): ArrayList<UploadState> =
        ArrayList(jobs(context).map { UploadState(it, (File(it.localPath).length() - it.bytes).coerceAtLeast(0L)) })

    @JvmStatic
    fun add(context: Context, job: UploadJob) = synchronized(this) { save(context, jobs(context) + job) }

    private fun work(app: Context) {
        while (true) {
            val jobs = synchronized(this) { jobs(app).ifEmpty { worker = null; return } }
            var moved = false
            for (job in jobs) moved = runCatching { step(app, job) }.getOrDefault(false) || moved
            if (!moved) Thread.sleep(1000)
        }
    }

    /** Sends what is new of [job]'s recording; true when something moved. */
    private fun step(app: Context, job: UploadJob): Boolean {
        val profile = RecordingStorage.loadProfile(app)?.takeIf { SmbPaths.root(it) == job.root } ?: return false
        val local = File(job.localPath)
        // The state is read first, so the last bytes of a recording that ends now are not left behind.
        val recording = RecordingStorage.isRecording(job.id)
        val size = local.length()
        if (!recording && job.bytes >= size) {
            local.delete()
            synchronized(this) { save(app, jobs(app).filter { it.id != job.id }) }
            return true
        }
        if (size <= job.bytes) return false
        val password = runCatching { NetFolderTask.password(app) }.getOrNull()
        NetFolderTask.withShare(profile, password) { share ->
            val relative = job.remotePath ?: RecordingStorage.freeName(UploadPaths.defaultRelative(job)) {
                share.fileExists(NetFolderTask.sharePath(profile, it))
            }.also { name -> chosen(app, job, SmbPaths.path(profile, name), name) }
            share.openFile(NetFolderTask.sharePath(profile, relative), EnumSet.of(AccessMask.GENERIC_WRITE), null,
                SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN_IF, null).use { remote ->
                RandomAccessFile(local, "r").use { input ->
                    val buf = ByteArray(256 * 1024)
                    var offset = job.bytes
                    input.seek(offset)
                    while (offset < size) {
                        val n = input.read(buf, 0, minOf(buf.size.toLong(), size - offset).toInt())
                        if (n < 0) break
                        remote.write(buf, offset, 0, n)
                        offset += n
                        update(app, job.id) { it.copy(bytes = offset) }
                    }
                }
            }
        }
        return true
    }

    /** Keeps the name chosen on the share, in the job and in the saved metadata. */
    private fun chosen(app: Context, job: UploadJob, path: String, relative: String) {
        update(app, job.id) { it.copy(remotePath = relative) }
        RecordingStorage.updateRecordings(app) { if (it.optString("id") == job.id) it.put("path", path) }
    }

    private fun update(app: Context, id: String, change: (UploadJob) -> UploadJob) = synchronized(this) {
        save(app, jobs(app).map { if (it.id == id) change(it) else it })
    }

    private fun file(context: Context) = File(context.filesDir, "uploads.json")

    private fun jobs(context: Context): List<UploadJob> = synchronized(this) {
        val file = file(context)
        if (!file.isFile) return emptyList()
        val array = JSONArray(file.readText())
        (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            UploadJob(o.getString("id"), o.getString("root"), o.optString("remotePath").ifEmpty { null },
                o.getString("label"), o.getLong("bytes"), o.getString("localPath"))
        }
    }

    private fun save(context: Context, jobs: List<UploadJob>) {
        val array = JSONArray(jobs.map {
            JSONObject().put("id", it.id).put("root", it.root).put("remotePath", it.remotePath ?: "")
                .put("label", it.label).put("bytes", it.bytes).put("localPath", it.localPath)
        })
        val tmp = File(file(context).path + ".tmp")
        tmp.writeText(array.toString())
        tmp.renameTo(file(context))
    }
}
