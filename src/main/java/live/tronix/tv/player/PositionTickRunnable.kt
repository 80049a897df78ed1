/*
 * Every 5 s on the main handler, stores the current playback position in the slot. It reads MPV
 * when mpvOn is set and the media3 player otherwise, and keeps the last value while paused or at
 * zero.
 */
package live.tronix.tv.player

import live.tronix.tv.player.TronixPlayerPlugin.PlayerSlot

class PositionTickRunnable internal constructor(
    private val slot: PlayerSlot,
    private val plugin: TronixPlayerPlugin
) : Runnable {

    override fun run() {
        val player = slot.player
        if (slot.mpvOn) {
            val engine = plugin.mpv
            val positionMs = engine?.positionMs() ?: 0L
            if (engine != null && engine.isPlaying() && positionMs > 0L) {
                slot.lastPositionMs = positionMs
            }
        } else if (player != null && player.isPlaying) {
            val currentPosition = player.currentPosition
            if (currentPosition > 0L) {
                slot.lastPositionMs = currentPosition
            }
        }
        plugin.mainHandler.postDelayed(this, 5000L)
    }
}
