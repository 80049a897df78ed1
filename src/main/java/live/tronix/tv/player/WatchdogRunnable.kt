/*
 * Forces a reconnect on the main handler when a slot with a URL shows no video frame. Live streams
 * fail on the first check; on-demand streams are rechecked every 8 s until 60 s pass from armedAt
 * or 30 s pass without new bytes. MPV with no picture surface is sent to mpvFallBack first.
 * bytesSeen and dataAt keep byte progress between runs.
 */
package live.tronix.tv.player

import android.os.SystemClock
import androidx.media3.common.C
import kotlin.jvm.internal.Ref
import live.tronix.tv.player.TronixPlayerPlugin.PlayerSlot

class WatchdogRunnable internal constructor(
    private val slot: PlayerSlot,
    private val plugin: TronixPlayerPlugin,
    private val bytesSeen: Ref.LongRef,
    private val dataAt: Ref.LongRef,
    private val armedAt: Long,
    private val screenId: String
) : Runnable {

    override fun run() {
        val player = slot.player
        if (slot.mpvOn && slot.currentUrl != null && !slot.firstFrameSeen) {
            val engine = plugin.mpv
            if (engine != null && !engine.surfaceReady) {
                plugin.mpvFallBack(slot, "MPV got no picture surface on this box.")
                return
            }
        }
        // Audio-only playback never renders a frame, so it must not trip the watchdog.
        val audioOnly = if (slot.mpvOn) {
            plugin.mpv?.audioOnly() == true
        } else {
            player != null && player.isPlaying && !player.currentTracks.containsType(C.TRACK_TYPE_VIDEO)
        }
        if (slot.currentUrl != null && !slot.firstFrameSeen && !audioOnly) {
            if (!slot.isLive) {
                val now = SystemClock.elapsedRealtime()
                val bytes = slot.netBytes.get()
                // Any growth in the byte counter moves dataAt forward, so a slow but active
                // download resets the 30 s silence limit but not the 60 s overall limit.
                if (bytes > bytesSeen.element) {
                    bytesSeen.element = bytes
                    dataAt.element = now
                }
                if (now - armedAt >= 60000L) {
                    plugin.reconnect(slot, screenId, "no picture in 60 s")
                } else if (now - dataAt.element >= 30000L) {
                    plugin.reconnect(slot, screenId, "film sent nothing for 30 s")
                } else {
                    plugin.mainHandler.postDelayed(this, 8000L)
                }
                return
            }
            plugin.reconnect(slot, screenId, "no picture in 8 s")
        }
    }
}
