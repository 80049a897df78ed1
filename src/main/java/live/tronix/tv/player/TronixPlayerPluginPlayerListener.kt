/*
 * Turns media3 player events for one slot into plugin events and slot state. Video size drives the
 * view layout, and state changes and errors choose between reconnecting and reporting. The first
 * frame resets retries and cancels the watchdog. Track and cue changes report unplayable audio and
 * live captions. On the main screen it also feeds VOD startup timing, and with tsBuffer on it
 * hands ended states and errors to the ts handlers instead.
 */
package live.tronix.tv.player

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.ExoPlaybackException
import com.getcapacitor.JSObject
import live.tronix.tv.player.TronixPlayerPlugin.PlayerSlot

class TronixPlayerPluginPlayerListener internal constructor(
    private val slot: PlayerSlot,
    private val plugin: TronixPlayerPlugin,
    private val screenId: String
) : Player.Listener {

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        slot.videoW = videoSize.width
        slot.videoH = videoSize.height
        // A zero or negative pixel ratio is replaced by 1, so the fitted aspect falls back to
        // square pixels.
        slot.pixelRatio = if (videoSize.pixelWidthHeightRatio > 0f) videoSize.pixelWidthHeightRatio else 1f
        plugin.applyFormat(slot)
    }

    override fun onPlaybackStateChanged(state: Int) {
        // With tsBuffer on, an ended main screen goes to tsGoLive and no state event is sent.
        if (state == Player.STATE_ENDED && screenId == "main" && plugin.tsBuffer) {
            plugin.tsGoLive(slot)
            return
        }
        // An ended live stream is treated as a dropped connection and reconnected, and an ended
        // on-demand stream is reported as ended; with no URL set, it falls through to the plain
        // state report.
        if (state == Player.STATE_ENDED && slot.currentUrl != null) {
            if (slot.isLive) {
                plugin.reconnect(slot, screenId, "live stream ended")
                return
            }
            plugin.notifyListeners("playerState", JSObject().put("screenId", screenId).put("state", "ended"))
            return
        }
        val name = when (state) {
            Player.STATE_IDLE -> "idle"
            Player.STATE_BUFFERING -> "buffering"
            Player.STATE_READY -> "ready"
            Player.STATE_ENDED -> "ended"
            else -> "unknown"
        }
        plugin.notifyListeners("playerState", JSObject().put("screenId", screenId).put("state", name))
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        plugin.notifyListeners("playerState", JSObject().put("screenId", screenId).put("playing", isPlaying))
        if (isPlaying && screenId == "main") {
            plugin.logVodStart(slot, "exo")
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // Pause state is reported on every play-when-ready change, whatever the reason.
        plugin.reportPaused(slot, screenId)
    }

    override fun onRenderedFirstFrame() {
        slot.firstFrameSeen = true
        plugin.openShutterIfReady(slot)
        // A rendered picture proves the stream works, so the retry count resets and the pending
        // watchdog is cancelled before it can force a reconnect.
        slot.reconnectAttempts = 0
        slot.watchdogRunnable?.let { plugin.mainHandler.removeCallbacks(it) }
        slot.watchdogRunnable = null
        if (screenId == "main") {
            slot.vodStart.noteFirstFrame(SystemClock.elapsedRealtime())
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        val errorCode = error.errorCode
        slot.lastError = error.errorCodeName
        val audioOutputFailed = errorCode == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED || errorCode == PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED
        // Decoder failure on an audio renderer
        val audioDecoderFailed = (errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED || errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED) &&
            (error as? ExoPlaybackException)?.rendererFormat?.sampleMimeType?.startsWith("audio/") == true
        // tsBuffer errors on the main screen go to tsOnBufferError before any audio or reconnect
        // logic, so they never surface here as playerError.
        if (screenId == "main" && plugin.tsBuffer) {
            plugin.tsOnBufferError(slot, error)
            return
        }
        if (audioOutputFailed || audioDecoderFailed) {
            plugin.releaseWifiIfStopped(slot)
            plugin.notifyListeners(
                "playerError",
                JSObject().put("screenId", screenId).put("code", "AUDIO_DECODE")
                    .put("message", error.message ?: "Audio decoder failed")
            )
            return
        }
        // A non-live stream stops retrying after 3 attempts; live ones go on up to 20.
        val gaveUp = plugin.gaveUp(slot)
        if (slot.currentUrl != null && !gaveUp && slot.reconnectAttempts < 20) {
            // Connection failures and timeouts get a readable reason; other errors name the code
            // without its prefix, e.g. ERROR_CODE_IO_BAD_HTTP_STATUS becomes "stream error
            // IO_BAD_HTTP_STATUS".
            val reason = if (errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED || errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
                "server stopped responding"
            } else {
                "stream error " + error.errorCodeName.removePrefix("ERROR_CODE_")
            }
            plugin.reconnect(slot, screenId, reason)
            return
        }
        plugin.releaseWifiIfStopped(slot)
        // Once retries are exhausted, IO errors get the RECONNECT_EXHAUSTED code and
        // exhaustedMessage; any other failure falls through with its own code name.
        if (slot.currentUrl != null && gaveUp && error.errorCodeName.startsWith("ERROR_CODE_IO_")) {
            plugin.notifyListeners(
                "playerError",
                JSObject().put("screenId", screenId).put("code", "RECONNECT_EXHAUSTED")
                    .put("message", plugin.exhaustedMessage(error))
            )
            return
        }
        plugin.notifyListeners(
            "playerError",
            JSObject().put("screenId", screenId).put("code", error.errorCodeName)
                .put("message", error.message ?: "Playback error")
        )
    }

    override fun onTracksChanged(tracks: Tracks) {
        plugin.notifyListeners("tracksChanged", JSObject().put("screenId", screenId))
        // Any non-empty track set marks the tracks milestone in VOD startup timing, on every
        // screen.
        if (!tracks.groups.isEmpty()) {
            slot.vodStart.noteTracks(SystemClock.elapsedRealtime())
        }
        val audioGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        if (audioGroups.isEmpty()) return
        // One supported track in any audio group is enough to stay silent; the event fires only
        // when audio is offered but none of it can play.
        if (audioGroups.any { group -> (0 until group.length).any { group.isTrackSupported(it) } }) return
        // No audio track can be played: report the codecs that were offered.
        val codecs = audioGroups
            .flatMap { group -> (0 until group.length).map { group.getTrackFormat(it) } }
            .mapNotNull { it.sampleMimeType ?: it.codecs }
            .distinct()
            .joinToString(", ")
        // Any Throwable from the availability check counts as FFmpeg being unavailable rather than
        // failing the callback.
        val ffmpegAvailable = try {
            FfmpegLibrary.isAvailable()
        } catch (e: Throwable) {
            false
        }
        plugin.notifyListeners(
            "audioUnsupported",
            JSObject().put("screenId", screenId).put("codecs", codecs).put("ffmpegAvailable", ffmpegAvailable)
        )
    }

    override fun onCues(cueGroup: CueGroup) {
        // Without ccLive, cues go straight to the view. With it, cues are stored in the slot, the
        // first non-empty group calls notifyCaptions once, and the view shows them only while
        // ccShow is on.
        if (!slot.ccLive) {
            slot.subtitleView?.setCues(cueGroup.cues)
            return
        }
        val cues: List<Cue> = cueGroup.cues
        slot.ccCues = cues
        if (cues.isNotEmpty() && !slot.ccSeen) {
            slot.ccSeen = true
            plugin.notifyCaptions(slot, screenId)
        }
        slot.subtitleView?.setCues(if (slot.ccShow) cues else emptyList())
    }
}
