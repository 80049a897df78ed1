package recorder

import java.io.File
import storage.RecordingStorage

/** A volume as the recorder sees it: [dir] is its recordings folder. */
class VolumeInfo(private val volume: RecordingStorage.Volume) {
    @JvmField val id = volume.id
    @JvmField val label = volume.label
    @JvmField val removable = volume.removable
    @JvmField val writable = volume.writable
    @JvmField val dir = File(volume.filesDir, "Recordings")

    fun freeBytes() = volume.freeBytes()
    fun totalBytes() = volume.totalBytes()
}
