package live.tronix.tv.updater

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import live.tronix.tv.MainActivity

/**
 * Reopens the app after a test update installed.
 *
 * Android kills the owning process when it replaces the package; on the
 * MY_PACKAGE_REPLACED broadcast, the app is started again if the flag left
 * by the installer is still within its time window.
 */
class UpdatedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other actions are ignored.
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val flag = context.getSharedPreferences("tronix_updater", Context.MODE_PRIVATE)
        val until = flag.getLong("relaunch_until", 0)
        // The flag is removed before the time check, so it is used once even when expired or when
        // the start fails.
        flag.edit().remove("relaunch_until").apply()
        // until is 0 when no install set the flag.
        if (!TestUpdate.shouldRelaunch(until, System.currentTimeMillis())) return
        runCatching {
            // A receiver context has no task, so the new-task flag is required.
            context.startActivity(
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.onFailure {
            // Never worth crashing the broadcast over.
            Log.w("Tronix-TestUpdate", "Couldn't reopen after the update (${it::class.java.simpleName})")
        }
    }
}
