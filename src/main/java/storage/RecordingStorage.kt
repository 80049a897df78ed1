package storage

import android.content.Context
import android.os.Environment
import android.os.storage.StorageManager
import java.io.File

/** The storage volumes this app may write to. */
object RecordingStorage {
    /** A volume: [filesDir] is this app's folder on it. */
    class Volume(
        @JvmField val id: String,
        @JvmField val label: String,
        @JvmField val removable: Boolean,
        @JvmField val writable: Boolean,
        @JvmField val filesDir: File,
    ) {
        fun freeBytes() = filesDir.usableSpace
        fun totalBytes() = filesDir.totalSpace
    }

    /** Internal storage first, then each mounted external volume. */
    @JvmStatic
    fun listVolumes(context: Context): List<Volume> {
        val sm = context.getSystemService(StorageManager::class.java)
        val out = mutableListOf(Volume("internal", "Internal storage", false, true, context.filesDir))
        context.getExternalFilesDirs(null).forEachIndexed { i, dir ->
            if (dir == null || Environment.getExternalStorageState(dir) != Environment.MEDIA_MOUNTED) return@forEachIndexed
            val volume = runCatching { sm?.getStorageVolume(dir) }.getOrNull()
            out += Volume(
                if (i == 0) "primary" else volume?.uuid ?: "external$i",
                volume?.getDescription(context) ?: "External storage",
                runCatching { Environment.isExternalStorageRemovable(dir) }.getOrDefault(i > 0),
                dir.isDirectory && dir.canWrite(),
                dir,
            )
        }
        return out
    }

    /** The volume with [id], or internal storage when no id is given. */
    @JvmStatic
    fun findVolume(context: Context, id: String?): Volume? =
        listVolumes(context).firstOrNull { it.id == (id ?: "internal") }
}
