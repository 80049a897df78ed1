package recorder

import android.content.Context
import java.util.concurrent.Callable

/** Lists the recordings (.ts files) in the network folder. */
class NetScanTask(private val context: Context) : Callable<List<NetFileEntry>> {
    override fun call(): List<NetFileEntry> {
        val profile = RecordingStorage.loadProfile(context) ?: return emptyList()
        val password = runCatching { NetFolderTask.password(context) }.getOrNull()
        return NetFolderTask.withShare(profile, password) { share ->
            share.list(NetFolderTask.sharePath(profile))
                .filter { it.fileAttributes and 0x10L == 0L && it.fileName.endsWith(".ts", ignoreCase = true) }
                .map { NetFileEntry(it.fileName, it.endOfFile, it.lastWriteTime.toEpochMillis()) }
        }
    }
}
