/*
 * Samples the slot's network byte counter every 3 s on the plugin's main handler. It reports the
 * rate as a "bandwidth" event and keeps the min, max, sum and count of positive rates. The
 * previous time and byte count carry over between runs in the shared LongRef holders.
 */
package live.tronix.tv.player

import android.os.SystemClock
import com.getcapacitor.JSObject
import kotlin.jvm.internal.Ref
import live.tronix.tv.player.TronixPlayerPlugin.PlayerSlot

class BandwidthTickRunnable internal constructor(
    private val slot: PlayerSlot,
    private val lastAt: Ref.LongRef,
    private val lastBytes: Ref.LongRef,
    private val plugin: TronixPlayerPlugin,
    private val screenId: String
) : Runnable {

    override fun run() {
        // Returning here skips the repost, so the tick loop ends once no URL is set.
        if (slot.currentUrl == null) return
        val now = SystemClock.elapsedRealtime()
        val bytes = slot.netBytes.get()
        val elapsedMs = now - lastAt.element
        if (elapsedMs > 0L) {
            // bytes per millisecond * 8 = kilobits per second
            val kbps = (bytes - lastBytes.element) * 8L / elapsedMs
            // A zero rate is reported once after a nonzero one, then stays silent while it remains
            // zero.
            if (kbps > 0L || slot.lastKbps != 0L) {
                plugin.notifyListeners("bandwidth", JSObject().put("screenId", screenId).put("kbps", kbps))
            }
            slot.lastKbps = kbps
            if (kbps > 0L) {
                // A negative minimum means no positive sample has been recorded yet.
                if (slot.kbpsMin < 0L || kbps < slot.kbpsMin) {
                    slot.kbpsMin = kbps
                }
                if (kbps > slot.kbpsMax) {
                    slot.kbpsMax = kbps
                }
                slot.kbpsSum += kbps
                slot.kbpsSamples += 1
            }
        }
        lastBytes.element = bytes
        lastAt.element = now
        plugin.mainHandler.postDelayed(this, 3000L)
    }
}
