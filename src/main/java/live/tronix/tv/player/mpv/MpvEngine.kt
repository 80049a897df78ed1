/*
 * Plays streams through libmpv, handing mpv only loopback URLs that a StreamProxy relay registers,
 * and draws the picture into a TextureView surface. The companion start() creates and initialises
 * the single mpv instance, applies the options and registers observers. After that, attach(),
 * load() and the control methods drive playback. Property and event callbacks are reposted to the
 * main looper and update shared state flags (stopped, loading, started, firstFrame, buffering,
 * eof, paused). The listener hears only real transitions of those flags. release() must run last
 * and tears down the surface, the observers, mpv and the relay in that order.
 */
package live.tronix.tv.player.mpv

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.getcapacitor.JSObject
import dev.jdtech.mpv.MPVLib
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import live.tronix.tv.player.PlayerEngine
import live.tronix.tv.player.VodStartReport
import org.json.JSONArray
import org.json.JSONObject

/**
 * Playback engine on libmpv. Streams reach mpv through a local StreamProxy
 * relay as loopback URLs; the picture is rendered into a TextureView surface
 * (vo=gpu, gpu-context=android) with MediaCodec hardware decoding.
 *
 * With zeroCopy the engine tries no-copy output (hwdec=mediacodec) first;
 * a log watcher switches to mediacodec-copy when the video output reports
 * that mapping the decoded surface failed.
 */
class MpvEngine private constructor(
    private val ctx: Context,
    private val listener: PlayerEngine.Listener,
    private val proxy: StreamProxy,
    private val lowRam: Boolean,
    private val zeroCopy: Boolean,
) : PlayerEngine, MPVLib.EventObserver {

    /**
     * Guards every MPVLib call: it is set only after MPVLib.init() succeeds and is cleared in
     * release() before destroy. It is volatile because callbacks reposted from mpv check it on the
     * main looper.
     */
    @Volatile private var alive = false
    /**
     * Event and property callbacks are reposted here, so all state flags below change on the main
     * looper.
     */
    private val main = Handler(Looper.getMainLooper())

    override val id = "mpv"

    /**
     * Null until attach() has created the TextureView, and null again after release().
     */
    override val view: View? get() = textureView

    override fun isPlaying(): Boolean = playing
    override val paused: Boolean get() = _paused
    /**
     * Stopped or live loads are never seekable. Otherwise mpv's seekable flag decides, and a
     * positive duration is the fallback when that property cannot be read.
     */
    fun seekable(): Boolean {
        if (stopped || live) return false
        return flag("seekable") ?: (durationMs() > 0)
    }

    /**
     * True only between onSurfaceTextureAvailable and detachSurface. load() queues its command in
     * pendingLoad while this is false.
     */
    val surfaceReady: Boolean get() = surfaceAttached
    private var textureView: TextureView? = null
    private var surface: Surface? = null
    private var surfaceAttached = false

    // loadfile command queued while no surface is attached yet, replayed in
    // onSurfaceTextureAvailable.
    private var pendingLoad: Array<String>? = null

    /**
     * Side subtitles of the current load. They are added once mpv reports the file loaded (event
     * 8) and are then cleared, so they are added only once.
     */
    private var pendingSubs: List<PlayerEngine.SideSubtitle> = emptyList()

    /**
     * Starts true so that queries such as positionMs and tracks return empty values before the
     * first load().
     */
    private var stopped = true
    private var playing = false
    private var buffering = false
    private var eof = false
    private var _paused = false
    private var loading = false
    // Set once mpv started the file of the current load.
    private var started = false
    private var firstFrame = false

    /**
     * Set by each load(). While true, durationMs() is 0, seekable() is false and the caption track
     * handling in applyCaptionTrack applies.
     */
    private var live = true

    /**
     * User caption preference. It is kept even while mpv is not alive and takes effect on the next
     * live load or track-list change.
     */
    private var captions = false

    // Periodic stats line after the first frame; repeats only while debug logging is on.
    private val statsLog: Runnable = object : Runnable {
        // The stats line is written only once the current load has shown a frame. After stop() or
        // release() the callback is removed, and the check here also ends the chain.
        override fun run() {
            if (alive && !stopped && firstFrame) {
                Log.i(STATS_TAG, statsLine())
                if (Log.isLoggable(STATS_TAG, Log.DEBUG)) main.postDelayed(this, STATS_EVERY_MS)
            }
        }
    }

    /**
     * A negative return code from mpv only produces a warning. Startup continues with mpv's
     * default for that option.
     */
    private fun opt(name: String, value: String) {
        val rc = MPVLib.setOptionString(name, value)
        if (rc < 0) Log.w(TAG, "mpv did not take option $name ($rc)")
    }

    /**
     * Called by start() between MPVLib.create and MPVLib.init, while mpv still accepts startup
     * options.
     */
    private fun applyOptions() {
        // Deterministic startup: no config files.
        opt("config", "no")

        // OUTPUT
        opt("vo", "gpu")
        opt("gpu-context", "android")
        // A shader cache dir that cannot be created is simply left out, and mpv runs without the
        // option.
        shaderCacheDir()?.let { opt("gpu-shader-cache-dir", it) }
        opt("opengl-es", "yes")
        opt("profile", "fast")

        // DECODING
        opt("hwdec", if (zeroCopy) "mediacodec,mediacodec-copy" else "mediacodec-copy")
        opt(
            "hwdec-codecs",
            "h264,hevc,mpeg4,mpeg2video,vp8,vp9,av1",
        )

        // VIDEO OUTPUT
        opt("keepaspect", "no")
        opt("video-sync", "audio")
        opt("framedrop", "vo")
        opt("interpolation", "no")
        opt("deinterlace", "no")
        // Only set when displayFps() returns a rate between 23 and 241. For example, 59.94 becomes
        // "59.940".
        displayFps()?.let { opt("display-fps-override", "%.3f".format(Locale.US, it)) }

        opt("vd-lavc-threads", if (lowRam) "4" else "0")
        opt("vd-lavc-skiploopfilter", "nonref")

        // AUDIO
        opt("ao", "audiotrack,opensles")
        opt("audio-fallback-to-null", "yes")
        opt("volume-max", "150")

        // LIFECYCLE
        opt("force-window", "no")
        opt("idle", "yes")
        opt("keep-open", "yes")
        opt("osd-level", "0")

        // CONTROL
        opt("input-default-bindings", "no")
        opt("input-vo-keyboard", "no")
        opt("osc", "no")
        opt("load-scripts", "no")
        opt("ytdl", "no")
        opt("save-position-on-quit", "no")

        // NETWORK
        opt("cache", "yes")
        // The lowRam halving is mirrored in the "32 MB"/"64 MB" text that fillStats reports.
        opt("demuxer-max-bytes", if (lowRam) "32MiB" else "64MiB")
        opt("demuxer-max-back-bytes", if (lowRam) "8MiB" else "16MiB")
        opt("demuxer-readahead-secs", "20")
        opt("cache-secs", "20")
        opt("cache-pause-wait", "2")
        opt("network-timeout", "20")
        // The relay URL is the only thing mpv opens, so this reconnect option applies to the
        // loopback connection.
        opt("stream-lavf-o", "reconnect_on_network_error=1")

        // CAPTIONS
        // Exposes CEA-608 captions as a subtitle track; enabled only via setCaptions.
        opt("sub-create-cc-track", "yes")
        opt("sub-scale-with-window", "yes")
        // A system font copied into app storage, used directly without a font provider.
        subtitleFont()?.let { (dir, family) ->
            opt("sub-font-provider", "none")
            opt("sub-fonts-dir", dir)
            opt("sub-font", family)
        }
    }

    /**
     * mkdirs() returns false if the directory already exists, so isDirectory is checked instead.
     * Any exception gives null.
     */
    private fun shaderCacheDir(): String? = try {
        File(ctx.cacheDir, "mpv-shaders").apply { mkdirs() }.takeIf { it.isDirectory }?.absolutePath
    } catch (e: Exception) { null }

    /**
     * Copies the first available system font into filesDir/mpv-fonts (again
     * when the size differs) and returns that directory with the font family.
     */
    private fun subtitleFont(): Pair<String, String>? {
        // Candidates are tried in order, and the first one that exists as a file wins. A later
        // font is used only when the earlier ones are missing.
        try {
            val dir = File(ctx.filesDir, "mpv-fonts")
            for ((path, family) in listOf(
                "/system/fonts/Roboto-Regular.ttf" to "Roboto",
                "/system/fonts/DroidSans.ttf" to "Droid Sans",
                "/system/fonts/NotoSans-Regular.ttf" to "Noto Sans",
            )) {
                val src = File(path)
                if (!src.isFile) continue
                val dst = File(dir, src.name)
                // An existing copy is reused unless its length differs from the system file. A
                // same-size change is not detected.
                if (!dst.isFile || dst.length() != src.length()) {
                    dir.mkdirs()
                    src.copyTo(dst, overwrite = true)
                }
                // The family name paired with the path is what sub-font receives.
                return dir.absolutePath to family
            }
        } catch (e: Exception) {
            Log.w(TAG, "No subtitle font: ${e.javaClass.simpleName}")
        }
        return null
    }

    /** Refresh rate of the default display, if it lies in a plausible range. */
    private fun displayFps(): Float? = try {
        // A missing display service or display yields null through the safe calls.
        val display = (ctx.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)
            ?.getDisplay(Display.DEFAULT_DISPLAY)
        val f = display?.refreshRate
        // Rates outside 23..241, such as 0 or a bogus 1000, are ignored, so no override option is
        // set.
        if (f != null && f in 23f..241f) f else null
    } catch (e: Exception) { null }

    /**
     * Flag properties arrive in eventProperty(String, Boolean) and track-list in
     * eventProperty(String). The track-list change carries no value, and the list is read on
     * demand.
     */
    private fun observe() {
        MPVLib.observeProperty("pause", FORMAT_FLAG)
        MPVLib.observeProperty("paused-for-cache", FORMAT_FLAG)
        MPVLib.observeProperty("eof-reached", FORMAT_FLAG)
        MPVLib.observeProperty("idle-active", FORMAT_FLAG)
        MPVLib.observeProperty("track-list", FORMAT_NONE)
    }

    /**
     * A second call does nothing once a TextureView exists, even if it sits in a different box.
     */
    override fun attach(box: FrameLayout, index: Int) {
        if (textureView != null) return
        val tv = TextureView(box.context)
        tv.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            // Surface setup is skipped after release(). Otherwise the surface is attached, its
            // size is given to mpv, the gpu vo is turned back on, and any loadfile queued by
            // load() is replayed.
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                if (!alive) return
                val s = Surface(st)
                surface = s
                MPVLib.attachSurface(s)
                surfaceAttached = true
                // The size is passed as "WxH", for example "1920x1080".
                MPVLib.setPropertyString("android-surface-size", "${w}x$h")
                opt("force-window", "yes")
                MPVLib.setPropertyString("vo", "gpu")
                // pendingLoad is cleared before the command is sent, so a later surface cycle does
                // not replay the same load.
                pendingLoad?.let {
                    pendingLoad = null
                    MPVLib.command(it)
                }
            }
            // Size updates go to mpv only while a surface is attached and mpv is alive.
            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
                if (alive && surfaceAttached) MPVLib.setPropertyString("android-surface-size", "${w}x$h")
            }
            // Returning true tells TextureView that the SurfaceTexture may be released. Our
            // Surface wrapper is released in detachSurface first.
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                detachSurface()
                return true
            }
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }

        box.addView(tv, index.coerceIn(0, box.childCount), FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER))
        textureView = tv
    }

    /**
     * The flag and Surface are cleared even when mpv is not alive or nothing was attached, so a
     * repeated call does nothing.
     */
    private fun detachSurface() {
        // vo=null first, then force-window off, then the surface handle.
        if (alive && surfaceAttached) {
            MPVLib.setPropertyString("vo", "null")
            opt("force-window", "no")
            MPVLib.detachSurface()
        }
        surfaceAttached = false
        surface?.release(); surface = null
    }

    /**
     * Resets the per-load state, registers the URL with the relay and builds a loadfile command.
     * The command is sent now if a surface is attached, or queued for onSurfaceTextureAvailable
     * otherwise.
     */
    override fun load(
        url: String,
        live: Boolean,
        startMs: Long,
        subtitles: List<PlayerEngine.SideSubtitle>,
        play: Boolean,
    ) {
        if (!alive) return
        // Unpausing happens before the new file is loaded, so playback begins as soon as the file
        // is ready.
        if (play) MPVLib.setPropertyBoolean("pause", false)
        // Registrations from the previous load are dropped before the new URL is registered.
        proxy.clear()

        this.live = live
        stopped = false
        loading = true
        started = false
        firstFrame = false
        eof = false
        main.removeCallbacks(statsLog)
        setBuffering(true)
        updatePlaying()

        // mpv only ever sees the loopback URL of the relay.
        val loopback = proxy.register(url)
        // If the relay refuses the URL, the load ends at once. Buffering is turned back off and
        // the listener gets onFailed with status 0.
        if (loopback == null) { loading = false; setBuffering(false); listener.onFailed(0); return }

        pendingSubs = subtitles

        val opts = ArrayList<String>()
        // Start offsets are given in seconds with three decimals. For example, startMs 90500
        // becomes "start=90.500". An offset of 0 or less is omitted.
        if (startMs > 0) opts += "start=" + String.format(Locale.US, "%.3f", startMs / 1000.0)
        // Live loads start with a 1 s cache wait. Event 21 raises it back to 2 s for the file
        // after the first frame.
        opts += "cache-pause-initial=yes"
        if (live) opts += "cache-pause-wait=1"
        // Captions are opt-in: live loads start without a subtitle track.
        if (live && !captions) opts += "sid=no"

        // These are per-file options, passed as one comma-joined string after the "replace" flag
        // and the index argument "-1".
        val cmd = arrayOf("loadfile", loopback, "replace", "-1", opts.joinToString(","))
        if (surfaceAttached) MPVLib.command(cmd) else pendingLoad = cmd
    }

    override fun play() { if (!alive) return; MPVLib.setPropertyBoolean("pause", false) }
    override fun pause() { if (!alive) return; MPVLib.setPropertyBoolean("pause", true) }

    /**
     * Seeks are ignored when mpv is not alive or nothing is loaded. Negative targets are clamped
     * to 0.
     */
    override fun seekTo(ms: Long) {
        if (!alive || stopped) return
        // Example: at 10 s, a seek to 60 s is a 50 s jump, more than 30 s, so it uses keyframes. A
        // seek to 25 s is exact.
        val target = ms.coerceAtLeast(0L)
        // Long jumps snap to keyframes; short ones go exactly.
        val snap = abs(target - positionMs()) > KEYFRAME_SEEK_MS
        MPVLib.command(arrayOf("seek", String.format(Locale.US, "%.3f", target / 1000.0),
            if (snap) "absolute+keyframes" else "absolute"))
    }

    /**
     * Clears all per-load state before telling mpv to stop. This runs even when mpv is not alive,
     * so release() can call it safely.
     */
    override fun stop() {
        main.removeCallbacks(statsLog)
        pendingLoad = null
        pendingSubs = emptyList()
        stopped = true
        loading = false
        started = false
        firstFrame = false
        eof = false
        buffering = false
        playing = false
        // The stop command is sent only while mpv is alive. The flags above are reset regardless.
        if (alive) MPVLib.command(arrayOf("stop"))
        proxy.clear()
    }

    /**
     * Volume is in the range 0..1.5, scaled to percent. For example, 1.2 becomes 120.0, and 2.0 is
     * clamped to 150, which matches volume-max.
     */
    override fun setVolume(volume: Float) {
        if (!alive) return
        MPVLib.setPropertyDouble("volume", (volume.coerceIn(0f, 1.5f) * 100f).toDouble())
    }

    /**
     * "auto" lets mpv choose the audio track again. "no" turns audio output off without pausing.
     */
    override fun setAudioEnabled(enabled: Boolean) {
        if (!alive) return
        MPVLib.setPropertyString("aid", if (enabled) "auto" else "no")
    }

    // -- Diagnostics -----------------------------------------------

    internal fun statsLine(): String = buildString {
        // One line of mpv properties for the log. An unreadable value prints as "-" through the
        // stats helpers.
        append("live=").append(live)
        append(" hwdec=").append(statsText(this@MpvEngine, "hwdec-current"))
        append(" interop=").append(statsText(this@MpvEngine, "hwdec-interop"))
        append(" codec=").append(statsText(this@MpvEngine, "video-format"))
        append(" ").append(statsInt(this@MpvEngine, "video-params/w"))
            .append("x").append(statsInt(this@MpvEngine, "video-params/h"))
        append(" ").append(statsText(this@MpvEngine, "video-params/pixelformat"))
        append(" interlaced=").append(statsText(this@MpvEngine, "video-frame-info/interlaced"))
        append(" deint=").append(statsText(this@MpvEngine, "deinterlace-active"))
        append(" fps=").append(statsDouble(this@MpvEngine, "container-fps"))
        append(" vf-fps=").append(statsDouble(this@MpvEngine, "estimated-vf-fps"))
        append(" display-fps=").append(statsDouble(this@MpvEngine, "display-fps"))
        append(" est-display-fps=").append(statsDouble(this@MpvEngine, "estimated-display-fps"))
        append(" vsync-jitter=").append(statsDouble(this@MpvEngine, "vsync-jitter"))
        append(" avsync=").append(statsDouble(this@MpvEngine, "avsync"))
        append(" drops vo=").append(statsInt(this@MpvEngine, "frame-drop-count"))
        append(" dec=").append(statsInt(this@MpvEngine, "decoder-frame-drop-count"))
        append(" delayed=").append(statsInt(this@MpvEngine, "vo-delayed-frame-count"))
        append(" mistimed=").append(statsInt(this@MpvEngine, "mistimed-frame-count"))
        append(" cache=").append(statsDouble(this@MpvEngine, "demuxer-cache-duration"))
        append("s paused-for-cache=").append(statsText(this@MpvEngine, "paused-for-cache"))
    }

    /**
     * The four getters return null instead of throwing when mpv is not alive or a property read
     * fails, so callers can use a ?: default.
     */
    private fun getDoubleProperty(name: String): Double? =
        if (alive) try { MPVLib.getPropertyDouble(name) } catch (e: Exception) { null } else null

    private fun getIntProperty(name: String): Int? =
        if (alive) try { MPVLib.getPropertyInt(name) } catch (e: Exception) { null } else null

    private fun string(name: String): String? =
        if (alive) try { MPVLib.getPropertyString(name) } catch (e: Exception) { null } else null

    private fun flag(name: String): Boolean? =
        if (alive) try { MPVLib.getPropertyBoolean(name) } catch (e: Exception) { null } else null

    /**
     * Example: time-pos 12.3456 s gives 12345 ms. A missing value or a stopped engine gives 0.
     */
    override fun positionMs(): Long {
        if (stopped) return 0L
        val seconds = getDoubleProperty("time-pos") ?: return 0L
        return (seconds * 1000.0).toLong().coerceAtLeast(0L)
    }

    /**
     * Live loads always report 0, which also makes seekable() fall back to false when the seekable
     * flag is missing.
     */
    override fun durationMs(): Long {
        if (stopped || live) return 0L
        val seconds = getDoubleProperty("duration") ?: return 0L
        return (seconds * 1000.0).toLong().coerceAtLeast(0L)
    }

    /**
     * demuxer-cache-duration is in seconds. For example, 4.2 gives 4200 ms.
     */
    override fun bufferedAheadMs(): Long {
        if (stopped) return 0L
        val seconds = getDoubleProperty("demuxer-cache-duration") ?: return 0L
        return (seconds * 1000.0).toLong().coerceAtLeast(0L)
    }

    /**
     * Fills the stats object for the UI. Values that cannot be read are put as JSONObject.NULL,
     * not as missing keys.
     */
    override fun fillStats(o: JSObject) {
        val hwdec = string("hwdec-current")
        val codec = string("video-format")
        // hwdec-current reads "no" when mpv decodes in software.
        o.put(
            "videoDecoder",
            when {
                // With no video-format (no video yet, or audio only) the decoder is null. A set
                // hwdec other than "no" means MediaCodec, and anything else is reported as
                // software.
                codec.isNullOrEmpty() -> JSONObject.NULL
                !hwdec.isNullOrEmpty() && hwdec != "no" -> "MediaCodec ($hwdec)"
                else -> "FFmpeg (software)"
            },
        )
        o.put("videoFormat", describeVideo(codec) ?: JSONObject.NULL)
        o.put("renderedFrames", JSONObject.NULL)
        // Dropped frames: vo drops plus decoder drops.
        val dropped = (getIntProperty("frame-drop-count") ?: 0) +
            (getIntProperty("decoder-frame-drop-count") ?: 0)
        // Dropped frames are reported only after the first frame and when a video codec exists.
        // For example, 3 vo drops plus 2 decoder drops report 5.
        o.put("droppedFrames", if (firstFrame && !codec.isNullOrEmpty()) dropped else JSONObject.NULL)
        val audioCodec = string("audio-codec-name")
        // Any audio codec is reported as decoded in software by FFmpeg.
        o.put("audioDecoder", if (audioCodec.isNullOrEmpty()) JSONObject.NULL else "FFmpeg (software)")
        o.put("audioFormat", describeAudio(audioCodec) ?: JSONObject.NULL)
        // A fixed description that reflects the lowRam demuxer size and the 20 s readahead set in
        // applyOptions.
        o.put(
            "loadProfile",
            "mpv \u00b7 ${if (lowRam) "32 MB" else "64 MB"} / 20 s " +
                "\u00b7 libmpv 0.5.1 LGPL (mpv 0.40.0)",
        )
    }

    /**
     * Builds a string such as "H.264 1920x1080 25fps 4.5 Mb/s". Each part is left out when its
     * property is missing or not positive.
     */
    private fun describeVideo(codec: String?): String? {
        if (codec.isNullOrEmpty()) return null
        val s = StringBuilder(codecName(codec))
        val w = getIntProperty("video-params/w") ?: 0
        val h = getIntProperty("video-params/h") ?: 0
        if (w > 0 && h > 0) s.append(' ').append(w).append('x').append(h)
        val fps = getDoubleProperty("container-fps") ?: 0.0
        if (fps > 0.0) {
            s.append(' ')
            // Example: 25.0 is within 0.01 of 25 and prints "25fps". 29.97 is 0.03 away from 30
            // and prints "29.97fps".
            val rounded = Math.round(fps)
            if (abs(fps - rounded) < 0.01) s.append(rounded)
            else s.append("%.2f".format(Locale.US, fps))
            s.append("fps")
        }
        val kbps = getDoubleProperty("video-bitrate") ?: 0.0
        // Example: a video-bitrate of 4500000 gives "4.5 Mb/s".
        if (kbps > 0.0) s.append(' ').append("%.1f Mb/s".format(Locale.US, kbps / 1e6))
        return s.toString()
    }

    private fun describeAudio(codec: String?): String? {
        if (codec.isNullOrEmpty()) return null
        val s = StringBuilder(codecName(codec))
        // Example: 2 channels at 48000 gives "AAC 2ch 48.0kHz".
        val channels = getIntProperty("audio-params/channel-count") ?: 0
        if (channels > 0) s.append(' ').append(channels).append("ch")
        val rate = getIntProperty("audio-params/samplerate") ?: 0
        if (rate > 0) s.append(' ').append("%.1fkHz".format(Locale.US, rate / 1000.0))
        return s.toString()
    }

    /**
     * Matching is case-insensitive. Unknown codecs are shown in upper case, so "mjpeg" becomes
     * "MJPEG".
     */
    private fun codecName(codec: String): String = when (codec.lowercase(Locale.US)) {
        "h264" -> "H.264"
        "h265", "hevc" -> "HEVC"
        "mpeg4" -> "MPEG-4"
        "mpeg2video" -> "MPEG-2"
        "vc1" -> "VC-1"
        "vp8" -> "VP8"
        "vp9" -> "VP9"
        "av1" -> "AV1"
        "aac" -> "AAC"
        "ac3" -> "AC3"
        "eac3" -> "EAC3"
        "mp3" -> "MP3"
        "mp2" -> "MP2"
        "dts" -> "DTS"
        "truehd" -> "TrueHD"
        "flac" -> "FLAC"
        "opus" -> "Opus"
        "vorbis" -> "Vorbis"
        else -> codec.uppercase(Locale.US)
    }

    /**
     * Parses mpv's track-list JSON into engine tracks of one kind. Anything that is not AUDIO maps
     * to subtitle tracks, and entries without a valid id are skipped.
     */
    override fun tracks(kind: PlayerEngine.TrackKind): List<PlayerEngine.EngineTrack> {
        if (stopped) return emptyList()
        val list = trackList() ?: return emptyList()
        val type = if (kind == PlayerEngine.TrackKind.AUDIO) "audio" else "sub"
        // Track ids carry a type prefix followed by mpv's per-type id.
        val prefix = if (kind == PlayerEngine.TrackKind.AUDIO) "a:" else "s:"
        val result = ArrayList<PlayerEngine.EngineTrack>()
        for (i in 0 until list.length()) {
            val t = list.optJSONObject(i) ?: continue
            if (t.optString("type") != type) continue
            // These ids are mpv's per-type track ids. For example, subtitle id 2 becomes "s:2".
            val mpvId = t.optInt("id", -1)
            if (mpvId < 0) continue
            var label = t.optString("title", "")
            val lang = t.optString("lang", "")
            val codec = t.optString("codec", "")
            // Label fallback order: title, then caption codec, then language, then codec name,
            // then "Track N". N counts the tracks already accepted, so the third accepted track
            // becomes "Track 3".
            if (label.isBlank()) label = when {
                codec.startsWith("eia_608") -> "Closed Captions (CC1)"
                lang.isNotBlank() -> lang
                codec.isNotBlank() -> codecLabel(codec)
                else -> "Track ${result.size + 1}"
            }
            result += PlayerEngine.EngineTrack(
                prefix + mpvId,
                label,
                lang,
                codec,
                t.optBoolean("selected", false),
                t.optInt("demux-channel-count", 0),
            )
        }
        return result
    }

    /**
     * Friendlier names for audio codec labels only. Unknown codecs are left as they are.
     */
    private fun codecLabel(codec: String): String = when (codec) {
        "aac" -> "AAC"
        "ac3" -> "Dolby Digital"
        "eac3" -> "Dolby Digital+"
        "dts" -> "DTS"
        "truehd" -> "TrueHD"
        "mp2", "mp3" -> codec.uppercase(Locale.US)
        else -> codec
    }

    /**
     * Accepts "-1" for off, or an id whose part after ':' is digits. For example, "a:3" sets aid
     * to 3. An id with no colon, such as "3", also passes. "s:x" or "a:" is silently ignored.
     */
    override fun selectTrack(kind: PlayerEngine.TrackKind, id: String) {
        if (!alive || stopped) return
        val prop = if (kind == PlayerEngine.TrackKind.AUDIO) "aid" else "sid"
        val value = when {
            id == "-1" -> "no"
            id.substringAfter(':').all { it.isDigit() } && id.substringAfter(':').isNotEmpty() ->
                id.substringAfter(':')
            else -> return
        }
        MPVLib.setPropertyString(prop, value)
    }

    /**
     * The preference is stored first so it survives while mpv is not alive and applies on a later
     * load.
     */
    override fun setCaptions(show: Boolean) {
        captions = show
        if (!alive) return
        applyCaptionTrack()
    }

    /** On live streams, points sid at the CEA-608 track when captions are on, else "no". */
    private fun applyCaptionTrack() {
        // Live only. For on-demand loads, sid is left to the user's selectTrack choices.
        if (!alive || stopped || !live) return
        // Captions that are on but have no CEA-608 track yet fall back to "no". The next
        // track-list change runs this again.
        val want = if (captions) captionTrackId() ?: "no" else "no"
        // The property is written only when it differs, to avoid re-selecting the same track on
        // every track-list update.
        if (string("sid") != want) MPVLib.setPropertyString("sid", want)
    }

    /**
     * Returns mpv's id of the first subtitle track whose codec starts with "eia_608", or null.
     */
    private fun captionTrackId(): String? {
        val list = trackList() ?: return null
        for (i in 0 until list.length()) {
            val t = list.optJSONObject(i) ?: continue
            if (t.optString("type") != "sub") continue
            val codec = t.optString("codec")
            if (!codec.startsWith("eia_608")) continue
            val id = t.optInt("id", -1)
            if (id >= 0) return id.toString()
        }
        return null
    }

    /**
     * A missing property or malformed JSON both give null, and callers treat that as having no
     * tracks.
     */
    private fun trackList(): JSONArray? {
        val json = string("track-list") ?: return null
        return try { JSONArray(json) } catch (e: Exception) { null }
    }

    /**
     * Reflects the relay's last upstream HTTP status, which is also passed to onFailed after an
     * idle failure.
     */
    override fun lastHttpStatus(): Int = proxy.lastHttpStatus

    /**
     * Before mpv has started the file, the answer is false, so an early query is not taken as
     * audio-only.
     */
    override fun audioOnly(): Boolean {
        if (stopped || !started) return false
        val vid = string("vid")
        // A missing vid property also counts as audio-only.
        return vid == null || vid == "no" || vid == "false"
    }

    /**
     * Only checked after the first frame. Audio-only loads are excluded because they never
     * configure a video output.
     */
    fun videoBroken(): Boolean {
        // Playing, not audio-only, yet no video output configured.
        if (!alive || stopped || !firstFrame) return false
        if (audioOnly()) return false
        return flag("vo-configured") == false
    }

    /**
     * Only track-list is observed without a value. The caption track is re-applied before the
     * listener re-reads the tracks.
     */
    override fun eventProperty(property: String) {
        if (property != "track-list") return
        main.post {
            if (alive && !stopped) {
                applyCaptionTrack()
                listener.onTracksChanged()
            }
        }
    }

    /**
     * mpv callbacks are reposted to the main looper and dropped if the engine was released in the
     * meantime.
     */
    override fun eventProperty(property: String, value: Boolean) {
        main.post { if (alive) onFlag(property, value) }
    }
    /**
     * None of the observed properties use these formats, so nothing arrives here that needs
     * handling.
     */
    override fun eventProperty(property: String, value: Long) {}
    override fun eventProperty(property: String, value: Double) {}
    override fun eventProperty(property: String, value: String) {}

    override fun event(eventId: Int) {
        main.post { if (alive) onEvent(eventId) }
    }

    /**
     * Turns flag changes into listener calls. Every branch ignores changes that belong to a
     * stopped or not-yet-started load.
     */
    private fun onFlag(property: String, value: Boolean) {
        when (property) {
            "eof-reached" -> {
                // The eof flag makes onEnded fire once per load or seek. A seek (event 20) clears
                // it again.
                if (!value || stopped || !started || eof) return
                eof = true
                updatePlaying()
                listener.onEnded()
            }
            "idle-active" -> {
                // mpv went idle after the file had started: the load failed.
                if (!value || stopped || !started) return
                // The flag is read again because the posted value may be stale. If mpv has left
                // idle since then, for example through a new loadfile, nothing is reported.
                if (flag("idle-active") != true) return
                started = false
                loading = false
                setBuffering(false)
                updatePlaying()
                listener.onFailed(proxy.lastHttpStatus)
            }
            "paused-for-cache" -> {
                // During the initial fill, load() already turned buffering on, and playback
                // restart turns it off.
                if (stopped || !firstFrame) return // initial fill uses the spinner
                setBuffering(value)
                updatePlaying()
            }
            "pause" -> {
                // The listener hears only real changes of pause. updatePlaying runs anyway, since
                // other flags may have moved.
                if (_paused != value) {
                    _paused = value
                    listener.onPaused(value)
                }
                updatePlaying()
            }
        }
    }

    /**
     * Event ids handled here follow mpv's client event numbering, as noted beside each case. Other
     * ids are ignored.
     */
    private fun onEvent(id: Int) {
        when (id) {
            6 -> { // start file
                // started is set only for a start-file event during our own load(), so later idle
                // or eof flags are tied to it.
                if (!stopped && loading) started = true
            }
            8 -> { // file loaded: add the side subtitles
                if (stopped) return
                // The list is cleared before subs are added, so a second file-loaded event for the
                // same load adds nothing twice.
                val wanted = pendingSubs
                pendingSubs = emptyList()
                for (sub in wanted) {
                    // A sub URL that the relay refuses is skipped. The label falls back to the
                    // language, then to "Subtitles".
                    val url = proxy.register(sub.url) ?: continue
                    MPVLib.command(arrayOf("sub-add", url, "auto",
                        sub.label.ifBlank { sub.lang.ifBlank { "Subtitles" } }, sub.lang))
                }
                listener.onTracksChanged()
            }
            17 -> { // video reconfig
                if (stopped) return
                val dw = getIntProperty("video-params/dw") ?: 0
                val dh = getIntProperty("video-params/dh") ?: 0
                if (dw > 0 && dh > 0) listener.onVideoSize(dw, dh)
            }
            20 -> { // seek
                if (stopped) return
                eof = false
                // Seeks during the initial fill show no extra buffering. After the first frame,
                // they show buffering until playback restart.
                if (firstFrame) { setBuffering(true); updatePlaying() }
            }
            21 -> { // playback restart
                if (stopped) return
                // Each playback restart ends loading and buffering. Only the first one per load
                // also signals onFirstFrame and schedules the stats line.
                loading = false
                setBuffering(false)
                if (!firstFrame) {
                    firstFrame = true
                    // Restores the 2 s cache wait for the current file, after load() lowered it to
                    // 1 s for a fast live start.
                    if (live) MPVLib.setPropertyString(
                        "file-local-options/cache-pause-wait", "2")
                    listener.onFirstFrame()
                    main.removeCallbacks(statsLog)
                    // The first stats line follows 10 s after the first frame. Earlier scheduled
                    // runs are removed so only one chain runs.
                    main.postDelayed(statsLog, STATS_FIRST_MS)
                }
                updatePlaying()
            }
        }
    }

    /** Remembers that no-copy output failed on this device and switches to copy mode. */
    private fun toCopyMode() {
        // The failure is recorded through MpvSupport before the switch, and only the in-session
        // hwdec property is changed here.
        MpvSupport.markZeroCopyFailed(ctx)
        Log.w(TAG, "No-copy picture failed on this box: copy mode from now on")
        MPVLib.setPropertyString("hwdec", "mediacodec-copy")
    }

    /**
     * Set once from the log observer so that the switch to copy mode is posted at most once per
     * engine.
     */
    @Volatile private var zeroCopyGaveUp = false

    /** Watches error-level vo log lines for a failed hardware surface mapping. */
    private val zeroCopyWatch = MPVLib.LogObserver { prefix, level, text ->
        if (!zeroCopyGaveUp && level <= 20 && prefix.startsWith("vo")) {
            val failed = text.startsWith("Mapping hardware decoded surface failed") ||
                text.startsWith("Initializing texture for hardware decoding failed")
            if (failed) {
                zeroCopyGaveUp = true
                // The switch runs on the main looper and is skipped if the engine has been
                // released by then.
                main.post { if (alive) toCopyMode() }
            }
        }
    }

    /**
     * The listener hears only real changes. Repeated calls with the same value do nothing.
     */
    private fun setBuffering(b: Boolean) {
        if (buffering == b) return
        buffering = b
        listener.onBuffering(b)
    }

    /**
     * Playing means loaded, past the first frame, not paused, not buffering and not ended. The
     * listener hears only real changes.
     */
    private fun updatePlaying() {
        val now = !stopped && firstFrame && !paused && !buffering && !eof
        if (now == playing) return
        playing = now
        listener.onPlaying(now)
    }

    /**
     * Teardown order matters: playback stops first, then the surface is detached while mpv is
     * still alive, then the observers are removed, and only then is mpv destroyed and the relay
     * stopped.
     */
    override fun release() {
        if (!alive) return
        main.removeCallbacks(statsLog)
        // stop() runs while alive is still true, so mpv receives the stop command.
        stop()
        // The listener is removed first so that a later surface callback cannot reattach to the
        // destroyed instance.
        textureView?.surfaceTextureListener = null
        detachSurface()
        // Observer removal failures are ignored so the rest of the teardown still runs.
        runCatching { MPVLib.removeObserver(this) }
        runCatching { MPVLib.removeLogObserver(zeroCopyWatch) }
        // alive = false before destroy, so no later call reaches the destroyed instance.
        alive = false
        runCatching { MPVLib.destroy() }
            .onFailure { Log.w(TAG, "mpv destroy failed: ${it.javaClass.simpleName}") }
        // Clearing running allows start() to create a new instance.
        running = false
        proxy.stop()
        // The view is removed from whatever parent holds it, not only from the box given to
        // attach().
        textureView?.let { tv -> (tv.parent as? ViewGroup)?.removeView(tv) }
        textureView = null
    }

    companion object {
        /** Only one mpv instance may exist per process. */
        @Volatile private var running = false

        /**
         * Creates and initialises mpv behind a fresh loopback relay. Throws
         * IllegalStateException when mpv is already running or the relay
         * cannot start; on a failed init mpv and the relay are torn down again.
         */
        fun start(
            ctx: Context,
            listener: PlayerEngine.Listener,
            meter: AtomicLong,
            start: VodStartReport,
            lowRam: Boolean,
            zeroCopy: Boolean,
        ): MpvEngine {
            // Fails if an earlier engine has not been released.
            check(!running) { "mpv is already running" }
            val app = ctx.applicationContext
            val proxy = StreamProxy(meter, start)
            // If the relay cannot bind a port, nothing of mpv has been created yet, so there is
            // nothing to tear down.
            check(proxy.start()) { "no local port for the relay" }

            // endInit in the finally block pairs with this call on success and on failure.
            MpvSupport.beginInit(app)
            try {
                MPVLib.create(app)
                // running is set right after create, so a failure later in init is undone by the
                // catch block.
                running = true
                val engine = MpvEngine(app, listener, proxy, lowRam, zeroCopy)
                // Options go in before MPVLib.init, because the startup options are set with
                // setOptionString.
                engine.applyOptions()
                MPVLib.init()
                // alive is set only after init, so the helpers and public methods stay inactive
                // until mpv is usable.
                engine.alive = true
                MPVLib.addObserver(engine)
                engine.observe()
                // The log watcher is only needed when no-copy output is tried.
                if (zeroCopy) MPVLib.addLogObserver(engine.zeroCopyWatch)
                return engine
            } catch (t: Throwable) {
                // A failed init destroys mpv, clears running, stops the relay and rethrows the
                // original error.
                runCatching { MPVLib.destroy() }
                running = false
                proxy.stop()
                throw t
            } finally {
                MpvSupport.endInit(app)
            }
        }

        private const val TAG = "TronixMpv"

        private const val STATS_TAG = "Tronix-MPV"
        private const val STATS_FIRST_MS = 10_000L
        private const val STATS_EVERY_MS = 10_000L

        private const val FORMAT_NONE = 0
        private const val FORMAT_FLAG = 3

        /**
         * Missing values print as "-" so the stats line keeps its fields in the same places.
         */
        private fun statsDouble(engine: MpvEngine, key: String): String =
            engine.getDoubleProperty(key)?.let { "%.3f".format(Locale.US, it) } ?: "-"

        private fun statsInt(engine: MpvEngine, key: String): String =
            engine.getIntProperty(key)?.toString() ?: "-"

        private fun statsText(engine: MpvEngine, key: String): String =
            engine.string(key)?.takeIf { it.isNotEmpty() } ?: "-"

        /** Seeks farther than this snap to keyframes. */
        private const val KEYFRAME_SEEK_MS = 30_000L
    }
}
