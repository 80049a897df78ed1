package live.tronix.tv.player

import android.os.SystemClock

/**
 * The start-up timing of one load: when the stream opened, its first bytes, its tracks and its
 * first frame came, each counted once from [begin], and whether a remembered direct address served it.
 */
class VodStartReport {
    @Volatile private var beganAt = SystemClock.elapsedRealtime()
    @Volatile private var openAt = 0L
    @Volatile private var bytesAt = 0L
    @Volatile private var tracksAt = 0L
    @Volatile private var frameAt = 0L
    @Volatile private var redirected = false
    @Volatile private var direct: Boolean? = null
    @Volatile private var loadError = 0
    @Volatile var logged = false

    fun begin() {
        beganAt = SystemClock.elapsedRealtime()
        openAt = 0L; bytesAt = 0L; tracksAt = 0L; frameAt = 0L
        redirected = false; direct = null; loadError = 0; logged = false
    }

    fun noteOpen(redirected: Boolean) {
        if (openAt == 0L) { openAt = SystemClock.elapsedRealtime(); this.redirected = redirected }
    }

    fun noteBytes(at: Long) { if (bytesAt == 0L) bytesAt = at }
    fun noteTracks(at: Long) { if (tracksAt == 0L) tracksAt = at }
    fun noteFirstFrame(at: Long) { if (frameAt == 0L) frameAt = at }
    fun noteDirect(direct: Boolean) { if (this.direct == null) this.direct = direct }
    fun noteLoadError(code: Int) { loadError = code }

    /** One line for the log, times in ms from the start of the load ("-" for what did not happen). */
    fun summary(): String {
        fun since(at: Long) = if (at > 0L) (at - beganAt).toString() else "-"
        return "open=${since(openAt)} bytes=${since(bytesAt)} tracks=${since(tracksAt)} frame=${since(frameAt)}" +
            " redirected=$redirected direct=${direct ?: "-"} httpError=$loadError"
    }
}
