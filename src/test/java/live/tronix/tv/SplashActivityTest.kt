/*
 * Robolectric checks of SplashActivity's launch paths. On a leanback launch it shows the version,
 * deletes the tronix_basic preferences file, and starts MainActivity and finishes between 2400 and
 * 2500 ms later. A launcher intent that arrives when the activity is not the task root only
 * finishes it. Any other intent in that state still hands off to MainActivity.
 */
package live.tronix.tv

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun launcher(category: String = Intent.CATEGORY_LEANBACK_LAUNCHER) =
        Intent(Intent.ACTION_MAIN).addCategory(category).setClass(app, SplashActivity::class.java)

    @Test
    fun showsVersionDropsOldPrefsAndHandsOffToMainAfterTheDelay() {
        // commit writes the preferences file at once, so the test can see the file exists before
        // the splash runs.
        app.getSharedPreferences("tronix_basic", Context.MODE_PRIVATE).edit().putString("k", "v").commit()
        val prefsFile = File(app.dataDir, "shared_prefs/tronix_basic.xml")
        assertTrue(prefsFile.exists())

        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher()).setup().get()
        assertEquals("v1.0.0 (b32)", splash.findViewById<TextView>(R.id.splashVersion)!!.text.toString())
        assertFalse(prefsFile.exists())

        // At 2400 ms nothing has started and the splash is still open; 100 ms more passes the
        // hand-off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400))
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(splash.isFinishing)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun launcherIntentIntoARunningTaskJustFinishes() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java, launcher(Intent.CATEGORY_LAUNCHER))
        // Marking the activity as not task root before setup lets its creation see it as opened
        // into a running task.
        shadowOf(controller.get()).setIsTaskRoot(false)
        val splash = controller.setup().get()
        assertTrue(splash.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun otherIntentIntoARunningTaskStillGoesOnToMain() {
        // An ACTION_VIEW intent in the same non-root state keeps the splash open, and MainActivity
        // starts after the delay.
        val controller = Robolectric.buildActivity(SplashActivity::class.java,
            Intent(Intent.ACTION_VIEW).setClass(app, SplashActivity::class.java))
        shadowOf(controller.get()).setIsTaskRoot(false)
        val splash = controller.setup().get()
        assertFalse(splash.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
