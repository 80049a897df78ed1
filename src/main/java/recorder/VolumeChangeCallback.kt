package recorder

import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import live.tronix.tv.dvr.RecorderPlugin

/** Tells the recorder that a storage volume changed state (Android 11+). */
class VolumeChangeCallback(private val plugin: RecorderPlugin) : StorageManager.StorageVolumeCallback() {
    override fun onStateChanged(volume: StorageVolume) = plugin.volumesChangedSoon()
}
