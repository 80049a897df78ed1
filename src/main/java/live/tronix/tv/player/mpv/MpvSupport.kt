package live.tronix.tv.player.mpv

import android.content.Context

/**
 * What this box has shown of mpv, kept across runs: an init that never ended (the process died in
 * it) means mpv is not tried again, and a failed no-copy picture means copy mode from then on.
 */
object MpvSupport {
    private const val PREFS = "tronix_mpv"

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, 0)

    fun beginInit(context: Context) { prefs(context).edit().putBoolean("initializing", true).commit() }

    fun endInit(context: Context) { prefs(context).edit().putBoolean("initializing", false).commit() }

    fun markZeroCopyFailed(context: Context) { prefs(context).edit().putBoolean("zeroCopyFailed", true).apply() }

    /** Whether an earlier run died while mpv started; read before this run starts it. */
    fun initCrashed(context: Context): Boolean = prefs(context).getBoolean("initializing", false)

    fun zeroCopyFailed(context: Context): Boolean = prefs(context).getBoolean("zeroCopyFailed", false)
}
