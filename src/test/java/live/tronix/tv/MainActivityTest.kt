/*
 * Robolectric checks of how MainActivity starts: a normal page load with its plugins, the block
 * screen for a copy that fails the integrity check, the explanation screen for an old WebView,
 * remote keys turned into page events, and recovery after the renderer crashes. The helpers
 * prepare the fake device before each activity is built. They also read the first view under the
 * content root, read the last script the bridge's WebView evaluated, and send key-down events.
 */
package live.tronix.tv

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.widget.TextView
import live.tronix.tv.host.Device
import live.tronix.tv.i18n.AppLanguage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Device.prepare takes the WebView major version and the signing state and must run before the
     * activity is built; the defaults give a normal start.
     */
    private fun start(webViewMajor: Int = 120, signed: Boolean = true) =
        Device.prepare(webViewMajor, signed).let { Robolectric.buildActivity(MainActivity::class.java).setup() }

    private fun content(activity: MainActivity): View =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    private fun lastJs(activity: MainActivity): String? =
        shadowOf(activity.bridge.webView).lastEvaluatedJavascript

    /**
     * Key-down events carry zero down and event times; repeat lets a test send the repeats of a
     * held key.
     */
    private fun key(activity: MainActivity, code: Int, repeat: Int = 0) =
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat))

    @Test
    fun mainScreenLoadsThePageOnATransparentWebViewWithThePluginsRegistered() {
        val activity = start().get()
        val webView = activity.bridge.webView
        assertEquals("https://localhost", shadowOf(webView).lastLoadedUrl)
        assertEquals(Color.TRANSPARENT, shadowOf(webView).backgroundColor)
        assertEquals(Color.BLACK, (activity.window.decorView.background as ColorDrawable).color)
        // Each listed plugin must be registered on the bridge, and its name becomes the failure
        // message.
        for (name in listOf("WebView", "CapacitorHttp", "TronixUpdater", "StoreBilling", "TronixMemory", "ExternalPlayer", "TronixLists", "SecureStore", "TronixDownloads", "TronixRecorder", "TronixPlayer")) assertNotNull(name, activity.bridge.getPlugin(name))
    }

    @Test
    fun aCopyThatFailsTheIntegrityCheckIsBlockedInItsLanguage() {
        val english = start(signed = false).get()
        val text = content(english) as TextView
        assertEquals(english.getString(R.string.tamper_blocked), text.text.toString())
        assertEquals("about:blank", shadowOf(english.bridge.webView).lastLoadedUrl)
        // On the block screen play/pause is not consumed, and even after OK no script has reached
        // the page.
        key(english, KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(key(english, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertNull(lastJs(english))

        // A fresh activity built after switching the language to Arabic shows the localized text,
        // uses characters in the Arabic block and lays out right to left.
        AppLanguage.set(app, "ar")
        val arabic = content(Robolectric.buildActivity(MainActivity::class.java).setup().get()) as TextView
        assertEquals(AppLanguage.localized(app).getString(R.string.tamper_blocked), arabic.text.toString())
        assertTrue(arabic.text.any { it in '\u0600'..'\u06FF' })
        assertEquals(View.LAYOUT_DIRECTION_RTL, arabic.layoutDirection)
    }

    @Test
    fun anOldWebViewGetsTheExplanationScreenAndAReport() {
        val activity = start(webViewMajor = 65).get()
        val screen = content(activity) as ViewGroup
        val texts = (0 until screen.childCount).map { (screen.getChildAt(it) as TextView).text.toString() }
        assertEquals(activity.getString(R.string.old_webview_title), texts[0])
        // With WebView 65, the second line mentions 66 and the third names the installed WebView
        // package and version. A report id is also saved, and the page gets no script.
        assertTrue(texts[1], texts[1].contains("66"))
        assertTrue(texts[2], texts[2].contains("com.google.android.webview 65.0.6099.43"))
        assertNotNull(app.getSharedPreferences("tronix_compat", Context.MODE_PRIVATE).getString("report_id", null))
        assertNull(lastJs(activity))

    }

    @Test
    fun remoteKeysReachThePageAsDomEvents() {
        val activity = start().get()
        // OK is not reported as consumed, yet the page still receives a tronix:okkey event.
        assertFalse(key(activity, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals("window.dispatchEvent(new Event('tronix:okkey'))", lastJs(activity))

        assertTrue(key(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertEquals("window.dispatchEvent(new CustomEvent('tronix:mediakey',{detail:'playpause'}))", lastJs(activity))
        // A repeated channel-up is consumed but sends nothing new, because the last script is
        // still the playpause event.
        assertTrue(key(activity, KeyEvent.KEYCODE_CHANNEL_UP, repeat = 1))
        assertTrue(lastJs(activity)!!.contains("'playpause'"))
        // Fast-forward reaches the page as ff even on its third repeat, unlike channel-up.
        assertTrue(key(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, repeat = 3))
        assertTrue(lastJs(activity)!!.contains("{detail:'ff'}"))
        // A key-up is consumed without a new event, so the ff script stays the last one.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH)))
        assertTrue(lastJs(activity)!!.contains("{detail:'ff'}"))
    }

    @Test
    fun aCrashedRendererDropsTheWebViewAndRecreatesTheActivity() {
        val controller = start()
        val first = controller.get()
        val webView = first.bridge.webView
        // The simulated crash is reported as handled and the WebView leaves its parent at once.
        // After 400 ms of main-looper time, the controller holds a new activity with a new
        // WebView.
        val handled = first.bridge.webViewClient.onRenderProcessGone(webView, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        assertTrue(handled)
        assertNull(webView.parent)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertNotSame(first, controller.get())
        assertNotSame(webView, controller.get().bridge.webView)
    }
}
