/*
 * Tests that a package-replaced broadcast reopens MainActivity only while a "relaunch_until"
 * deadline stored in the "tronix_updater" preferences lies ahead. Each test seeds the deadline,
 * sends the broadcast, then checks which activity was started and that the key was cleared.
 */
package live.tronix.tv.updater

import android.content.Context
import android.content.Intent
import android.os.Looper
import live.tronix.tv.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdatedReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("tronix_updater", Context.MODE_PRIVATE)

    private fun packageReplaced() {
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        // Broadcasts are delivered on the main looper, so idling it makes the receiver run before
        // the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun reopensTheAppWithinTheWindowOnce() {
        // The deadline is one minute ahead. commit() writes it synchronously, so the receiver
        // reads it.
        prefs.edit().putLong("relaunch_until", System.currentTimeMillis() + 60_000).commit()
        packageReplaced()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        assertFalse(prefs.contains("relaunch_until"))

        // The key was removed by the first broadcast, so a repeat starts nothing.
        packageReplaced()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun staysClosedOnceTheWindowHasPassed() {
        // The deadline is one millisecond past, yet it is still cleared.
        prefs.edit().putLong("relaunch_until", System.currentTimeMillis() - 1).commit()
        packageReplaced()
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(prefs.contains("relaunch_until"))
    }
}
