package receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import live.tronix.tv.dvr.RecorderPlugin

/** Tells the recorder that a drive was mounted, unmounted or removed. */
class MediaEjectReceiver(private val plugin: RecorderPlugin) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = plugin.volumesChangedSoon()
}
