package live.tronix.tv

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.widget.TextView
import com.getcapacitor.BridgeActivity
import com.getcapacitor.WebViewListener
import live.tronix.tv.billing.StoreBillingPlugin
import live.tronix.tv.compat.BoxInfo
import live.tronix.tv.compat.OldBoxReport
import live.tronix.tv.compat.OldWebViewScreen
import live.tronix.tv.downloads.DownloadsPlugin
import live.tronix.tv.dvr.RecorderPlugin
import live.tronix.tv.i18n.AppLanguage
import live.tronix.tv.lists.TronixListsPlugin
import live.tronix.tv.memory.TronixMemoryPlugin
import live.tronix.tv.player.ExternalPlayerPlugin
import live.tronix.tv.player.TronixPlayerPlugin
import live.tronix.tv.security.SecureStorePlugin
import live.tronix.tv.security.TamperGuard
import live.tronix.tv.updater.TronixUpdaterPlugin

class MainActivity : BridgeActivity() {
    /** True once a blocking screen (failed integrity check or too-old WebView) replaced the web app. */
    private var blocked = false

    /**
     * The WebView listener, like the plugins, has to be on the builder before super.onCreate, or
     * it is not attached to the bridge's WebView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Plugins must be registered before super.onCreate builds the bridge.
        registerPlugin(TronixMemoryPlugin::class.java)
        registerPlugin(TronixPlayerPlugin::class.java)
        registerPlugin(RecorderPlugin::class.java)
        registerPlugin(SecureStorePlugin::class.java)
        registerPlugin(TronixUpdaterPlugin::class.java)
        registerPlugin(TronixListsPlugin::class.java)
        registerPlugin(DownloadsPlugin::class.java)
        registerPlugin(ExternalPlayerPlugin::class.java)
        registerPlugin(StoreBillingPlugin::class.java)
        bridgeBuilder.addWebViewListener(object : WebViewListener() {
            override fun onRenderProcessGone(
                webView: WebView,
                detail: RenderProcessGoneDetail
            ): Boolean {
                Log.e(
                    "Tronix-WebView",
                    "Renderer process gone. didCrash=${detail.didCrash()} priority=${detail.rendererPriorityAtExit()}"
                )
                // A WebView whose renderer is gone cannot be reused, so it is detached from its
                // parent before being destroyed.
                try {
                    (webView.parent as? ViewGroup)?.removeView(webView)
                    webView.destroy()
                } catch (e: Exception) {
                    Log.w("Tronix-WebView", "Failed to destroy crashed WebView cleanly", e)
                }
                // Rebuild the activity (and with it a fresh WebView) shortly after the crash.
                Handler(Looper.getMainLooper()).postDelayed({
                    // The activity may have finished during the 350 ms delay; recreating it then
                    // is skipped.
                    if (!isFinishing && !isDestroyed) {
                        recreate()
                    }
                }, 350)
                // Returning true marks the renderer loss as handled, so the app process is not
                // killed along with it.
                return true
            }
        })

        super.onCreate(savedInstanceState)

        // Integrity check: a copy that fails it gets its WebView stopped and a
        // localized message shown instead of the app.
        TamperGuard.problem(this)?.let { why ->
            Log.w("Tronix-Integrity", "This copy failed its integrity check ($why)")
            // Also stops dispatchKeyEvent from sending key events into the stopped WebView.
            blocked = true
            (bridge?.webView)?.apply {
                stopLoading()
                loadUrl("about:blank")
            }
            val loc = AppLanguage.localized(this)
            setContentView(TextView(this).apply {
                text = loc.getString(R.string.tamper_blocked)
                // Takes the direction from the localized resources so right-to-left languages lay
                // out correctly.
                layoutDirection = loc.resources.configuration.layoutDirection
                setTextColor(0xFFFFFFFF.toInt())
                setBackgroundColor(0xFF000000.toInt())
                textSize = 22f
                gravity = Gravity.CENTER
                // 48 dp in pixels: at density 2.0 this is 96 px on each side.
                val pad = (48 * resources.displayMetrics.density).toInt()
                setPadding(pad, pad, pad, pad)
            })
            // Returning here skips the transparent-background setup below.
            return
        }

        // Old-box guard: if the system WebView is too old for the app, stop it,
        // show an explanation screen instead and send a report.
        val box = BoxInfo.read(this)
        Log.i("Tronix-Box", "WebView ${box.webViewPackage ?: "?"} ${box.webViewVersionName ?: "?"}, Android ${box.release} (API ${box.sdkInt}), ${box.deviceModel}")
        if (box.isTooOld) {
            // Same effect as the integrity block: no key events reach the web app.
            blocked = true
            (bridge?.webView)?.apply {
                stopLoading()
                loadUrl("about:blank")
            }
            window.decorView.setBackgroundColor(Color.BLACK)
            setContentView(OldWebViewScreen.build(this, box))
            OldBoxReport.send(this, box)
            return
        }

        // Transparent WebView background over a black window backdrop.
        (bridge?.webView)?.setBackgroundColor(Color.TRANSPARENT)
        window.decorView.setBackgroundColor(Color.BLACK)
    }

    /** Forwards the remote's OK and media keys to the web app as DOM events. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // OK/Enter: inject a synthetic OK event for the web app, then let the key
        // continue through normal dispatch.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 &&
            (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                event.keyCode == KeyEvent.KEYCODE_ENTER ||
                event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
            // The key still goes through normal dispatch when blocked.
            if (!blocked) {
                bridge?.webView?.evaluateJavascript(
                    "window.dispatchEvent(new Event('tronix:okkey'))", null)
            }
            // Not consumed, so native focus and click handling still see OK.
            return super.dispatchKeyEvent(event)
        }
        // These strings are the detail values the web app receives in 'tronix:mediakey'.
        val action = when (event.keyCode) {
            KeyEvent.KEYCODE_MEDIA_NEXT -> "next"
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> "prev"
            KeyEvent.KEYCODE_MEDIA_REWIND -> "rw"
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> "ff"
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> "playpause"
            KeyEvent.KEYCODE_MEDIA_PLAY -> "play"
            KeyEvent.KEYCODE_MEDIA_PAUSE -> "pause"
            KeyEvent.KEYCODE_CHANNEL_UP -> "chup"
            KeyEvent.KEYCODE_CHANNEL_DOWN -> "chdown"
            KeyEvent.KEYCODE_SEARCH -> "search"
            else -> null
        }
        // When blocked or without a WebView, media keys fall through to normal dispatch.
        val wv = if (blocked) null else bridge?.webView
        if (action != null && wv != null) {
            // These keys fire once per press; their auto-repeat is ignored.
            val playType = action == "playpause" || action == "play" ||
                action == "pause" || action == "search" || action == "chup" || action == "chdown"
            when (event.action) {
                // next, prev, rw and ff are not deduped, so holding them keeps firing on each
                // auto-repeat.
                KeyEvent.ACTION_DOWN -> if (!playType || event.repeatCount == 0)  // dedupe auto-repeat
                    wv.evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent('tronix:mediakey',{detail:'$action'}))", null)
                KeyEvent.ACTION_UP -> { /* swallow: DOM dispatched on DOWN */ }
            }
            // Both DOWN and UP of a mapped key are consumed, so no other handler sees only half of
            // the press.
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
