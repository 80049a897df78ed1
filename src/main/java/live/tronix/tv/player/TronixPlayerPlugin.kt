package live.tronix.tv.player

import android.app.ActivityManager
import android.graphics.Color
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.text.Cue
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.SubtitleView
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import live.tronix.tv.player.mpv.MpvEngine
import live.tronix.tv.player.mpv.MpvSupport
import org.json.JSONObject

/**
 * Plays streams on the web app's screens: each screen id has a slot with its own player, shown in
 * a box behind the transparent WebView. ExoPlayer plays by default; the main screen can use mpv,
 * which falls back to ExoPlayer when it gets no picture surface. Lost streams are reconnected.
 */
@CapacitorPlugin(name = "TronixPlayer")
class TronixPlayerPlugin : Plugin() {
    /** One screen: its player, its view, and what the parts keep of its stream. */
    class PlayerSlot(val screenId: String, val box: FrameLayout) {
        var player: ExoPlayer? = null
        var mpvOn = false
        var currentUrl: String? = null
        var isLive = false
        val netBytes = AtomicLong()
        var lastPositionMs = 0L
        var lastKbps = 0L
        var kbpsMin = -1L
        var kbpsMax = 0L
        var kbpsSum = 0L
        var kbpsSamples = 0L
        var firstFrameSeen = false
        var reconnectAttempts = 0
        var watchdogRunnable: Runnable? = null
        val vodStart = VodStartReport()
        var videoW = 0
        var videoH = 0
        var pixelRatio = 1f
        var lastError: String? = null
        var subtitleView: SubtitleView? = null
        var ccLive = false
        var ccShow = false
        var ccSeen = false
        var ccCues: List<Cue> = emptyList()

        /** fit, fill, wide or zoom, as VideoFit reads it. */
        var format = "fit"
        var subtitles: List<PlayerEngine.SideSubtitle> = emptyList()

        /** The live address a timeshift buffer returns to. */
        var liveUrl: String? = null
        val redirectMemo = RedirectMemo()
        internal var loadControl: SteadyLoadControl? = null
        val video = TextureView(box.context)
        val shutter = View(box.context).apply { setBackgroundColor(Color.BLACK) }
        var ticks: List<Runnable> = emptyList()
    }

    val mainHandler = Handler(Looper.getMainLooper())
    var mpv: MpvEngine? = null

    /** Whether the main screen plays a timeshift buffer rather than the live stream. */
    var tsBuffer = false
    private val slots = HashMap<String, PlayerSlot>()
    private var wifiLock: WifiManager.WifiLock? = null

    public override fun notifyListeners(eventName: String, data: JSObject) = super.notifyListeners(eventName, data)

    /** Runs [block] with the screen's slot on the main thread, or rejects when the screen has none. */
    private fun onSlot(call: PluginCall, block: (PlayerSlot) -> Unit) {
        mainHandler.post {
            val slot = slots[call.getString("screenId", "main")] ?: return@post call.reject("nothing playing")
            block(slot)
        }
    }

    @PluginMethod
    fun play(call: PluginCall) {
        val url = call.getString("url")
        if (url.isNullOrBlank()) return call.reject("url required")
        val screenId = call.getString("screenId", "main")!!
        val live = call.getBoolean("live", false)!!
        val startMs = call.data.optLong("startMs")
        val subtitles = call.getArray("subtitles", JSArray())!!.toList<JSONObject>()
            .map { PlayerEngine.SideSubtitle(it.optString("url"), it.optString("label"), it.optString("lang")) }
        val wantsMpv = call.getString("engine") == "mpv" && screenId == "main"
        mainHandler.post {
            val slot = slots[screenId] ?: newSlot(screenId) ?: return@post call.reject("no screen")
            slot.subtitles = subtitles
            slot.liveUrl = call.getString("liveUrl")
            if (screenId == "main") tsBuffer = slot.liveUrl != null
            slot.reconnectAttempts = 0
            slot.lastPositionMs = startMs
            slot.redirectMemo.reset(!live)
            if (wantsMpv && !slot.mpvOn && !MpvSupport.initCrashed(context)) startMpv(slot)
            if (!wantsMpv && slot.mpvOn) stopMpv(slot)
            try {
                load(slot, url, live, startMs)
            } catch (e: IllegalStateException) {
                // No module of this build opens such an address (RTSP, DASH).
                slot.currentUrl = null
                return@post call.reject("This address cannot be played here", "UNSUPPORTED")
            }
            if (wifiLock?.isHeld != true) {
                wifiLock = context.getSystemService(WifiManager::class.java)
                    ?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "tronix-player")?.apply { acquire() }
            }
            call.resolve(JSObject().put("engine", if (slot.mpvOn) "mpv" else "exo"))
        }
    }

    @PluginMethod
    fun stop(call: PluginCall) = onSlot(call) { slot ->
        slot.currentUrl = null
        stopTimers(slot)
        if (slot.mpvOn) stopMpv(slot)
        slot.player?.release()
        slot.player = null
        (slot.box.parent as? ViewGroup)?.removeView(slot.box)
        slots.remove(slot.screenId)
        if (slot.screenId == "main") tsBuffer = false
        releaseWifiIfStopped(slot)
        notifyListeners("playerState", JSObject().put("screenId", slot.screenId).put("state", "stopped"))
        call.resolve()
    }

    @PluginMethod
    fun pause(call: PluginCall) = onSlot(call) { slot ->
        if (slot.mpvOn) mpv?.pause() else slot.player?.pause()
        // A paused screen sends nothing: the watchdog waits until it plays again.
        slot.watchdogRunnable?.let(mainHandler::removeCallbacks)
        call.resolve()
    }

    @PluginMethod
    fun resume(call: PluginCall) = onSlot(call) { slot ->
        if (slot.mpvOn) mpv?.play() else slot.player?.play()
        if (slot.watchdogRunnable != null) armWatchdog(slot)
        call.resolve()
    }

    @PluginMethod
    fun seek(call: PluginCall) = onSlot(call) { slot ->
        val ms = call.data.optLong("positionMs")
        if (slot.mpvOn) mpv?.seekTo(ms) else slot.player?.seekTo(ms)
        slot.lastPositionMs = ms
        call.resolve()
    }

    /** volume 0..1 (mpv up to 1.5) and muted, each when given. */
    @PluginMethod
    fun setVolume(call: PluginCall) = onSlot(call) { slot ->
        val volume = call.getFloat("volume") ?: call.getInt("volume")?.toFloat()
        val muted = call.getBoolean("muted")
        val engine = mpv
        if (slot.mpvOn && engine != null) {
            volume?.let(engine::setVolume)
            muted?.let { engine.setAudioEnabled(!it) }
        } else {
            slot.player?.let { p ->
                volume?.let { p.volume = it.coerceIn(0f, 1f) }
                muted?.let { p.trackSelectionParameters = p.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, it).build() }
            }
        }
        call.resolve()
    }

    @PluginMethod
    fun setFormat(call: PluginCall) = onSlot(call) { slot ->
        slot.format = call.getString("format", "fit")!!
        applyFormat(slot)
        val lp = (if (slot.mpvOn) mpv?.view else slot.video)?.layoutParams
        call.resolve(JSObject().put("format", slot.format).put("width", lp?.width).put("height", lp?.height))
    }

    @PluginMethod
    fun getTracks(call: PluginCall) = onSlot(call) { slot ->
        fun list(kind: PlayerEngine.TrackKind) = JSArray().apply {
            for (t in tracksOf(slot, kind)) {
                put(JSObject().put("id", t.id).put("label", t.label).put("language", t.language).put("codec", t.codec)
                    .put("selected", t.selected).put("channels", t.channels))
            }
        }
        call.resolve(JSObject().put("audio", list(PlayerEngine.TrackKind.AUDIO)).put("subtitles", list(PlayerEngine.TrackKind.SUBTITLE)))
    }

    /** kind "audio" or "subtitle"; id from getTracks, or "-1" for none. */
    @PluginMethod
    fun selectTrack(call: PluginCall) = onSlot(call) { slot ->
        val kind = if (call.getString("kind") == "audio") PlayerEngine.TrackKind.AUDIO else PlayerEngine.TrackKind.SUBTITLE
        val id = call.getString("id") ?: return@onSlot call.reject("id required")
        val engine = mpv
        val player = slot.player
        if (slot.mpvOn && engine != null) {
            engine.selectTrack(kind, id)
        } else if (player != null) {
            val type = if (kind == PlayerEngine.TrackKind.AUDIO) C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
            val params = player.trackSelectionParameters.buildUpon()
            if (id == "-1") {
                params.setTrackTypeDisabled(type, true)
            } else {
                val (g, t) = id.split(':').map { it.toIntOrNull() ?: -1 } + listOf(-1, -1)
                val group = player.currentTracks.groups.getOrNull(g)?.takeIf { it.type == type && t in 0 until it.length }
                    ?: return@onSlot call.reject("no such track")
                params.setTrackTypeDisabled(type, false).setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, t))
            }
            player.trackSelectionParameters = params.build()
        }
        call.resolve()
    }

    @PluginMethod
    fun setCaptions(call: PluginCall) = onSlot(call) { slot ->
        val show = call.getBoolean("show", false)!!
        slot.ccShow = show
        if (slot.mpvOn) mpv?.setCaptions(show)
        if (slot.ccLive) slot.subtitleView?.setCues(if (show) slot.ccCues else emptyList())
        else slot.player?.let { it.trackSelectionParameters = it.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !show).build() }
        call.resolve()
    }

    @PluginMethod
    fun getStats(call: PluginCall) = onSlot(call) { slot ->
        val engine = mpv
        val player = slot.player
        val o = JSObject().put("engine", if (slot.mpvOn) "mpv" else "exo").put("url", slot.currentUrl).put("live", slot.isLive)
            .put("positionMs", slot.lastPositionMs).put("kbps", slot.lastKbps).put("kbpsMin", maxOf(slot.kbpsMin, 0L))
            .put("kbpsMax", slot.kbpsMax).put("kbpsAvg", if (slot.kbpsSamples > 0) slot.kbpsSum / slot.kbpsSamples else 0L)
            .put("bytes", slot.netBytes.get()).put("videoWidth", slot.videoW).put("videoHeight", slot.videoH)
            .put("reconnects", slot.reconnectAttempts).put("lastError", slot.lastError ?: JSONObject.NULL)
        if (slot.mpvOn && engine != null) {
            o.put("bufferedMs", engine.bufferedAheadMs()).put("durationMs", engine.durationMs())
            engine.fillStats(o)
        } else if (player != null) {
            o.put("bufferedMs", player.totalBufferedDuration).put("durationMs", maxOf(player.duration, 0L))
                .put("bufferBytes", slot.loadControl?.budgetBytes ?: 0).put("uhd", slot.loadControl?.uhd == true)
        }
        call.resolve(o)
    }

    override fun handleOnDestroy() {
        slots.values.toList().forEach { slot ->
            stopTimers(slot)
            slot.player?.release()
        }
        slots.clear()
        mpv?.release()
        mpv = null
        wifiLock?.takeIf { it.isHeld }?.release()
        super.handleOnDestroy()
    }

    /** A slot whose box lies right behind the WebView, filling its parent. */
    private fun newSlot(screenId: String): PlayerSlot? {
        val web = bridge?.webView ?: return null
        val parent = web.parent as? ViewGroup ?: return null
        val box = FrameLayout(context).apply { setBackgroundColor(Color.BLACK) }
        parent.addView(box, parent.indexOfChild(web), ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val slot = PlayerSlot(screenId, box)
        val whole = { FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER) }
        box.addView(slot.video, whole())
        slot.subtitleView = SubtitleView(context).also { box.addView(it, whole()) }
        box.addView(slot.shutter, whole())
        box.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob -> if (r - l != or - ol || b - t != ob - ot) applyFormat(slot) }
        slots[screenId] = slot
        return slot
    }

    private fun stopTimers(slot: PlayerSlot) {
        slot.ticks.forEach(mainHandler::removeCallbacks)
        slot.watchdogRunnable?.let(mainHandler::removeCallbacks)
    }

    /** Opens [url] again, a film from where it was. */
    private fun reopen(slot: PlayerSlot, url: String) = load(slot, url, slot.isLive, if (slot.isLive) 0L else slot.lastPositionMs)

    /** Opens [url] in the slot's engine from [startMs], with the watchdog and the ticks going again. */
    private fun load(slot: PlayerSlot, url: String, live: Boolean, startMs: Long) {
        slot.currentUrl = url
        slot.isLive = live
        slot.firstFrameSeen = false
        slot.ccLive = live
        slot.ccSeen = false
        slot.ccCues = emptyList()
        slot.vodStart.begin()
        slot.shutter.visibility = View.VISIBLE
        stopTimers(slot)
        val engine = mpv
        if (slot.mpvOn && engine != null) {
            engine.load(url, live, startMs, slot.subtitles, true)
        } else {
            val player = slot.player ?: newPlayer(slot).also { slot.player = it }
            slot.loadControl?.beginStream(!live)
            val item = MediaItem.Builder().setUri(url).setSubtitleConfigurations(slot.subtitles.map {
                MediaItem.SubtitleConfiguration.Builder(Uri.parse(it.url)).setLabel(it.label).setLanguage(it.lang)
                    .setMimeType(if (it.url.substringBefore('?').endsWith(".srt", true)) MimeTypes.APPLICATION_SUBRIP else MimeTypes.TEXT_VTT)
                    .build()
            }).build()
            // A live stream's captions carry no language: they are taken from the start, and setCaptions shows or hides them.
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().setSelectUndeterminedTextLanguage(live)
                .apply { if (live) setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false) }.build()
            player.setMediaItem(item, startMs)
            player.prepare()
            player.playWhenReady = true
        }
        val now = SystemClock.elapsedRealtime()
        val bytes = slot.netBytes.get()
        armWatchdog(slot)
        slot.ticks = listOf(PositionTickRunnable(slot, this), BandwidthTickRunnable(slot, ref(now), ref(bytes), this, slot.screenId))
        mainHandler.postDelayed(slot.ticks[0], 5000L)
        mainHandler.postDelayed(slot.ticks[1], 3000L)
    }

    private fun ref(value: Long) = Ref.LongRef().apply { element = value }

    /** Sets the slot's watchdog going, counting from now. */
    private fun armWatchdog(slot: PlayerSlot) {
        slot.watchdogRunnable?.let(mainHandler::removeCallbacks)
        val now = SystemClock.elapsedRealtime()
        slot.watchdogRunnable = WatchdogRunnable(slot, this, ref(slot.netBytes.get()), ref(now), now, slot.screenId)
            .also { mainHandler.postDelayed(it, 8000L) }
    }

    private fun newPlayer(slot: PlayerSlot): ExoPlayer {
        val control = SteadyLoadControl(15_000, 50_000, 2_500, 5_000, C.LENGTH_UNSET, 15_000, 96 * 1024 * 1024)
        slot.loadControl = control
        val http = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(8_000).setReadTimeoutMs(8_000)
        val player = ExoPlayer.Builder(context, DefaultRenderersFactory(context)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON))
            .setLoadControl(control)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DataSource.Factory { MemoSource(slot, http.createDataSource()) }))
            .build()
        player.addListener(TronixPlayerPluginPlayerListener(slot, this, slot.screenId))
        player.setVideoTextureView(slot.video)
        return player
    }

    /** Starts mpv for the slot; false when it cannot start here. */
    private fun startMpv(slot: PlayerSlot): Boolean {
        val engine = try {
            MpvEngine.start(context, MpvListener(slot), slot.netBytes, slot.vodStart,
                context.getSystemService(ActivityManager::class.java)?.isLowRamDevice == true, !MpvSupport.zeroCopyFailed(context))
        } catch (t: Throwable) {
            Log.w(TAG, "mpv did not start (${t.javaClass.simpleName})")
            return false
        }
        slot.player?.release()
        slot.player = null
        slot.video.visibility = View.GONE
        engine.attach(slot.box, 0)
        mpv = engine
        slot.mpvOn = true
        return true
    }

    private fun stopMpv(slot: PlayerSlot) {
        mpv?.release()
        mpv = null
        slot.mpvOn = false
        slot.video.visibility = View.VISIBLE
    }

    /** Opens the slot's stream again after [reason], from where a film was, after a growing pause. */
    fun reconnect(slot: PlayerSlot, screenId: String, reason: String) {
        val url = slot.currentUrl ?: return
        slot.reconnectAttempts++
        slot.watchdogRunnable?.let(mainHandler::removeCallbacks)
        notifyListeners("playerState", JSObject().put("screenId", screenId).put("state", "reconnecting")
            .put("reason", reason).put("attempt", slot.reconnectAttempts))
        mainHandler.postDelayed({
            if (slot.currentUrl == url && slots[screenId] === slot) reopen(slot, url)
        }, minOf(slot.reconnectAttempts, 5) * 1000L)
    }

    /** Whether the slot's reconnects are used up: 3 for a film, 20 for a live stream. */
    fun gaveUp(slot: PlayerSlot) = slot.reconnectAttempts >= if (slot.isLive) 20 else 3

    /** mpv could not show the stream here: the slot goes on with ExoPlayer. */
    fun mpvFallBack(slot: PlayerSlot, message: String) {
        val url = slot.currentUrl ?: return
        stopMpv(slot)
        notifyListeners("playerState", JSObject().put("screenId", slot.screenId).put("engine", "exo").put("message", message))
        reopen(slot, url)
    }

    /** Sizes the video view inside its box as the slot's format asks. */
    fun applyFormat(slot: PlayerSlot) {
        val view = (if (slot.mpvOn) mpv?.view else slot.video) ?: return
        val size = VideoFit.viewSize(slot.format, slot.box.width, slot.box.height, slot.videoW, slot.videoH, slot.pixelRatio)
        view.layoutParams = FrameLayout.LayoutParams(size?.get(0) ?: FrameLayout.LayoutParams.MATCH_PARENT,
            size?.get(1) ?: FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER)
    }

    fun reportPaused(slot: PlayerSlot, screenId: String) {
        val paused = if (slot.mpvOn) mpv?.paused == true else slot.player?.playWhenReady == false
        notifyListeners("playerState", JSObject().put("screenId", screenId).put("paused", paused).put("positionMs", slot.lastPositionMs))
    }

    /** The black cover goes once the stream shows its first frame. */
    fun openShutterIfReady(slot: PlayerSlot) {
        if (slot.firstFrameSeen) slot.shutter.visibility = View.GONE
    }

    /** Lets Wi-Fi sleep again once no screen plays. */
    fun releaseWifiIfStopped(slot: PlayerSlot) {
        val playing = slots.values.any { it.currentUrl != null && (it.player?.isPlaying == true || it.mpvOn && mpv?.isPlaying() == true) }
        if (!playing && slot.player?.isPlaying != true) wifiLock?.takeIf { it.isHeld }?.release()
    }

    fun exhaustedMessage(error: PlaybackException): String =
        "The stream stopped answering (${error.errorCodeName.removePrefix("ERROR_CODE_")}); gave up reconnecting."

    fun notifyCaptions(slot: PlayerSlot, screenId: String) {
        notifyListeners("captions", JSObject().put("screenId", screenId).put("available", true).put("showing", slot.ccShow))
    }

    /** Logs how the main screen's stream started, once a load. */
    fun logVodStart(slot: PlayerSlot, engine: String) {
        if (slot.vodStart.logged) return
        slot.vodStart.logged = true
        Log.i(TAG, "$engine start: ${slot.vodStart.summary()}")
    }

    /** The timeshift buffer ran out or failed: the main screen goes back to the live stream. */
    fun tsGoLive(slot: PlayerSlot) {
        val live = slot.liveUrl ?: return
        tsBuffer = false
        slot.liveUrl = null
        notifyListeners("playerState", JSObject().put("screenId", slot.screenId).put("state", "live"))
        load(slot, live, true, 0L)
    }

    fun tsOnBufferError(slot: PlayerSlot, error: PlaybackException) {
        Log.w(TAG, "timeshift buffer failed (${error.errorCodeName})")
        tsGoLive(slot)
    }

    private fun tracksOf(slot: PlayerSlot, kind: PlayerEngine.TrackKind): List<PlayerEngine.EngineTrack> {
        val engine = mpv
        if (slot.mpvOn && engine != null) return engine.tracks(kind).orEmpty()
        val player = slot.player ?: return emptyList()
        val type = if (kind == PlayerEngine.TrackKind.AUDIO) C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
        return player.currentTracks.groups.withIndex().filter { it.value.type == type }.flatMap { (g, group) ->
            (0 until group.length).map { t ->
                val f = group.getTrackFormat(t)
                PlayerEngine.EngineTrack("$g:$t", f.label ?: f.language ?: "Track ${t + 1}", f.language.orEmpty(),
                    f.sampleMimeType ?: f.codecs.orEmpty(), group.isTrackSelected(t), maxOf(f.channelCount, 0))
            }
        }
    }

    /** mpv's events for the main screen, as the ExoPlayer listener tells them. */
    private inner class MpvListener(private val slot: PlayerSlot) : PlayerEngine.Listener {
        private fun state(name: String) = notifyListeners("playerState", JSObject().put("screenId", slot.screenId).put("state", name))

        override fun onFirstFrame() {
            slot.firstFrameSeen = true
            slot.reconnectAttempts = 0
            slot.watchdogRunnable?.let(mainHandler::removeCallbacks)
            slot.watchdogRunnable = null
            slot.vodStart.noteFirstFrame(SystemClock.elapsedRealtime())
            openShutterIfReady(slot)
        }

        override fun onTracksChanged() = notifyListeners("tracksChanged", JSObject().put("screenId", slot.screenId))

        override fun onFailed(httpStatus: Int) {
            slot.lastError = if (httpStatus > 0) "HTTP $httpStatus" else "mpv load failed"
            if (!gaveUp(slot)) return reconnect(slot, slot.screenId, slot.lastError!!)
            notifyListeners("playerError", JSObject().put("screenId", slot.screenId).put("code", "RECONNECT_EXHAUSTED")
                .put("message", slot.lastError))
        }

        override fun onBuffering(buffering: Boolean) = state(if (buffering) "buffering" else "ready")

        override fun onPlaying(playing: Boolean) {
            notifyListeners("playerState", JSObject().put("screenId", slot.screenId).put("playing", playing))
            if (playing) logVodStart(slot, "mpv")
        }

        override fun onPaused(paused: Boolean) = reportPaused(slot, slot.screenId)

        override fun onVideoSize(width: Int, height: Int) {
            slot.videoW = width
            slot.videoH = height
            slot.pixelRatio = 1f
            applyFormat(slot)
        }

        override fun onEnded() = if (slot.isLive) reconnect(slot, slot.screenId, "live stream ended") else state("ended")
    }

    /**
     * The slot's HTTP source: opens through MemoOpen with the slot's redirect memo, and counts the
     * bytes it reads into netBytes.
     */
    private class MemoSource(private val slot: PlayerSlot, private val http: DefaultHttpDataSource) : DataSource, MemoOpen.Http {
        private var spec: DataSpec? = null

        override fun addTransferListener(transferListener: TransferListener) = http.addTransferListener(transferListener)

        override fun open(dataSpec: DataSpec): Long {
            spec = dataSpec
            return MemoOpen.open(slot.redirectMemo, dataSpec.uri.toString(), dataSpec.position, this,
                DirectNote(slot)).also { slot.vodStart.noteOpen(landed() != dataSpec.uri.toString()) }
        }

        override fun open(address: String): Long = http.open(spec!!.buildUpon().setUri(address).build())

        override fun landed(): String? = http.uri?.toString()

        override fun responseCode(): Int = http.responseCode

        override fun header(name: String): String? = http.responseHeaders[name]?.firstOrNull()

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            http.read(buffer, offset, length).also {
                if (it > 0) { slot.netBytes.addAndGet(it.toLong()); slot.vodStart.noteBytes(SystemClock.elapsedRealtime()) }
            }

        override fun getUri(): Uri? = http.uri

        override fun getResponseHeaders(): Map<String, List<String>> = http.responseHeaders

        override fun close() = http.close()
    }

    companion object {
        private const val TAG = "TronixPlayer"
    }
}
