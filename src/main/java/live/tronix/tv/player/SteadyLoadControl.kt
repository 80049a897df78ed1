package live.tronix.tv.player

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.DefaultAllocator

/**
 * Load control that keeps loading below a buffered-duration floor, raises the byte budget for
 * UHD video on VOD, and for UHD waits for a larger buffer before starting playback.
 */
internal class SteadyLoadControl(
    minBufferMs: Int,
    maxBufferMs: Int,
    bufferForPlaybackMs: Int,
    bufferForPlaybackAfterRebufferMs: Int,
    targetBufferBytes: Int,
    floorMs: Int,
    val uhdBudgetBytes: Int,
) : DefaultLoadControl(
    DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE), minBufferMs, maxBufferMs,
    bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs, targetBufferBytes, false, 0, false,
) {
    @Volatile private var vod = false

    /** Whether the selected tracks carry UHD video (VOD only). */
    @Volatile var uhd = false
        private set
    /** The byte budget of the most recent calculation, for stats. */
    @Volatile var budgetBytes = 0
        private set
    /** What the most recent shouldContinueLoading decided. */
    @Volatile private var loadingNow = true
    /**
     * For example, floorMs 15000 becomes 15,000,000 us, the unit of bufferedDurationUs.
     */
    private val floorUs = floorMs * 1000L
    private val uhdStartUs = 6_000_000L
    private val uhdRebufferUs = 10_000_000L

    /**
     * uhd is cleared per stream so the previous stream's flag never raises the budget or delays
     * the start of the next one.
     */
    fun beginStream(film: Boolean) { vod = film; uhd = false }

    override fun onTracksSelected(
        parameters: LoadControl.Parameters,
        trackGroups: TrackGroupArray,
        trackSelections: Array<out ExoTrackSelection?>,
    ) {
        uhd = vod && trackSelections.any { s -> s?.selectedFormat?.let { f: Format -> UhdBuffer.isUhd(f.width, f.height) } == true }
        // Re-evaluate pacing on selection changes.
        loadingNow = true
        super.onTracksSelected(parameters, trackGroups, trackSelections)
    }

    // Keep loading below the floor even when stock pacing would stop.
    override fun shouldContinueLoading(parameters: LoadControl.Parameters): Boolean {
        // The floor can only add loading, never stop loading that stock pacing allows.
        val cont = super.shouldContinueLoading(parameters) || parameters.bufferedDurationUs < floorUs
        loadingNow = cont
        return cont
    }

    override fun calculateTargetBufferBytes(trackSelectionArray: Array<out ExoTrackSelection?>): Int {
        val stock = super.calculateTargetBufferBytes(trackSelectionArray)
        // The UHD budget only ever raises the stock budget, never lowers it.
        val bytes = if (uhd && uhdBudgetBytes > stock) uhdBudgetBytes else stock
        budgetBytes = bytes
        return bytes
    }

    override fun shouldStartPlayback(parameters: LoadControl.Parameters): Boolean {
        // The stock start conditions must hold first; the UHD bar only adds waiting.
        if (!super.shouldStartPlayback(parameters)) return false
        // UHD waits for 6 s at startup and 10 s after a rebuffer, unless loading has stopped.
        if (uhd) {
            val bar = if (parameters.rebuffering) uhdRebufferUs else uhdStartUs
            // Once loading has stopped the buffer cannot grow, so waiting for the bar would never
            // end.
            if (parameters.bufferedDurationUs < bar && loadingNow) return false
        }
        return true
    }
}
