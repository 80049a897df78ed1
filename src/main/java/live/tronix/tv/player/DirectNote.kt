/*
 * Adapts a Boolean callback that forwards each value to the slot's vodStart.noteDirect.
 */
package live.tronix.tv.player

import live.tronix.tv.player.TronixPlayerPlugin.PlayerSlot

internal class DirectNote(private val slot: PlayerSlot) : (Boolean) -> Unit {

    override fun invoke(direct: Boolean) {
        slot.vodStart.noteDirect(direct)
    }
}
