package live.tronix.tv.player

import android.view.View
import android.widget.FrameLayout
import com.getcapacitor.JSObject

/**
 * The player engine contract.
 */
interface PlayerEngine {
    val id: String
    /** The engine's own view, once attached. */
    val view: View?
    fun attach(box: FrameLayout, index: Int)
    /** Prepare playback of [url] from [startMs]; [play] false = prepare paused. */
    fun load(url: String, live: Boolean, startMs: Long, subtitles: List<SideSubtitle>, play: Boolean)
    fun play()
    fun pause()
    val paused: Boolean
    fun stop()
    fun seekTo(ms: Long)
    fun setVolume(volume: Float)
    /** Mute/unmute the audio path without touching the volume. */
    fun setAudioEnabled(enabled: Boolean)
    /**
     * The result is nullable, so callers must handle null separately from an empty list.
     */
    fun tracks(kind: TrackKind): List<EngineTrack>?
    /** Select a track of [kind] by [id]. */
    fun selectTrack(kind: TrackKind, id: String)
    /** Switch captions on/off. */
    fun setCaptions(show: Boolean)
    fun bufferedAheadMs(): Long
    /** Copy engine-specific diagnostics into an outgoing stats object. */
    fun fillStats(o: JSObject)
    fun release()

    /**
     * Engines report playback state through these callbacks.
     */
    interface Listener {
        fun onFirstFrame()
        fun onTracksChanged()
        fun onFailed(httpStatus: Int)
        fun onBuffering(buffering: Boolean)
        fun onPlaying(playing: Boolean)
        fun onPaused(paused: Boolean)
        fun onVideoSize(width: Int, height: Int)
        fun onEnded()
    }

    /**
     * There is no video kind, so tracks and selectTrack cover only audio and subtitles.
     */
    enum class TrackKind { AUDIO, SUBTITLE }

    /** Engine-neutral track descriptor. */
    data class EngineTrack(
        val id: String,
        val label: String,
        val language: String,
        val codec: String,
        val selected: Boolean,
        val channels: Int,
    )

    /** A sideloaded caption the engine attaches to the source. */
    data class SideSubtitle(val url: String, val label: String, val lang: String)

    fun audioOnly(): Boolean
    fun durationMs(): Long
    fun positionMs(): Long
    fun isPlaying(): Boolean
    fun lastHttpStatus(): Int
}
