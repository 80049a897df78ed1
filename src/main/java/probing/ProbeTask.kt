package probing

import android.content.Context
import recorder.NetFolderConfig
import recorder.NetFolderTask
import recorder.NetStatus
import recorder.NetStatusCache
import recorder.RecordingStorage

/** Checks the saved network folder and keeps what it found. */
class ProbeTask(private val context: Context) : Runnable {
    override fun run() {
        val profile = RecordingStorage.loadProfile(context) ?: return
        val password = runCatching { NetFolderTask.password(context) }.getOrNull()
        val result = NetFolderTask.probe(NetFolderConfig(profile, password))
        NetStatusCache.put(profile.key(), NetStatus(result.ok, System.currentTimeMillis(), result.freeBytes, result.totalBytes))
    }
}
