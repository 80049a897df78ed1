package live.tronix.tv.compat

import android.app.UiModeManager
import android.content.Context
import android.os.Build
import android.util.Log
import android.webkit.WebSettings
import androidx.webkit.WebViewCompat

/**
 * Identity and capability facts of the box, read locally from system APIs.
 */
data class BoxInfo(
    val sdkInt: Int,
    val release: String,
    val manufacturer: String,
    val model: String,
    /** System WebView package ("com.android.webview", "com.google.android.webview", a vendor fork…). null when it cannot be read. */
    val webViewPackage: String?,
    /** Its versionName ("123.0.6312.99"). null when it cannot be read. */
    val webViewVersionName: String?,
    /** Major WebView version. null when unknown — unknown is never treated as "too old". */
    val webViewMajor: Int?,
) {
    /** "manufacturer model" without double-printing when the model already starts with the maker. */
    val deviceModel: String
        get() {
            val maker = manufacturer.trim()
            val mdl = model.trim()
            // When the model already begins with the maker (case-insensitive), the maker is not
            // repeated. For example, "Foo" with "Foo Box 2" gives "Foo Box 2", and "Foo" with "X1"
            // gives "Foo X1". An empty maker leaves the model alone.
            val full = if (maker.isEmpty() || mdl.startsWith(maker, ignoreCase = true)) mdl else "$maker $mdl"
            // Capped at 128 characters, because the report sends this value unchanged.
            return full.take(128)
        }

    /** Below [MIN_WEBVIEW_MAJOR]; unknown versions never are too old. */
    val isTooOld: Boolean
        get() = webViewMajor != null && webViewMajor < MIN_WEBVIEW_MAJOR

    /** Amazon (Fire TV) device, by manufacturer. */
    val isFireTv: Boolean
        get() = manufacturer.trim().equals("Amazon", ignoreCase = true)

    companion object {
        /**
         * Compatibility floor: WebView majors below this are reported as too
         * old. It is an incident criterion, not a reason to refuse running.
         */
        const val MIN_WEBVIEW_MAJOR = 66
        /** Grep-able: `adb logcat -s Tronix-Box`. */
        private const val TAG = "Tronix-Box"

        fun read(context: Context): BoxInfo {
            var webViewPackage: String? = null
            var webViewVersion: String? = null
            try {
                val pkg = WebViewCompat.getCurrentWebViewPackage(context)
                webViewPackage = pkg?.packageName
                webViewVersion = pkg?.versionName
            } catch (t: Throwable) {
                // Real failures only; no WebView provider simply leaves both null.
                Log.w(TAG, "WebView package unknown (${t.javaClass.simpleName})")
            }
            // This is null when the provider is absent, when the versionName is unparseable, or
            // when the major falls outside 37..999.
            var major = majorOf(webViewVersion)
            // When the WebView package cannot be read, fall back to the Chrome
            // major in the default User-Agent if it is within a plausible
            // range; anything unparseable stays null, never "too old".
            if (major == null && webViewPackage == null) {
                try {
                    val userAgent = WebSettings.getDefaultUserAgent(context).orEmpty()
                    // The first match wins. For example, "... Chrome/120.0.6099.43 ..." gives 120.
                    val fromUserAgent = Regex("Chrome/(\\d+)").find(userAgent)?.groupValues?.get(1)?.toIntOrNull()
                    // This is the same 37..999 range as majorOf, so both sources accept the same
                    // majors.
                    if (fromUserAgent != null && fromUserAgent in 37..999) {
                        major = fromUserAgent
                    }
                } catch (t: Throwable) {
                    Log.w(TAG, "WebView user agent unknown (${t.javaClass.simpleName})")
                }
            }
            return BoxInfo(
                sdkInt = Build.VERSION.SDK_INT,
                release = (Build.VERSION.RELEASE ?: "").take(64),
                manufacturer = (Build.MANUFACTURER ?: "").take(64),
                model = (Build.MODEL ?: "").take(96),
                webViewPackage = webViewPackage?.take(128),
                webViewVersionName = webViewVersion?.take(64),
                webViewMajor = major,
            )
        }

        /** "123.0.6312.99" / "126" → 123 / 126. Anything else → null. */
        fun majorOf(versionName: String?): Int? {
            val vn = versionName ?: return null
            // The match is anchored at the start, and leading whitespace is allowed. The digits
            // must be followed by a dot or the end of the string: " 99.1" gives 99, but "123abc"
            // gives null. Digits too long for Int also give null.
            val major = Regex("^\\s*(\\d+)(\\.|$)").find(vn)?.groupValues?.get(1)?.toIntOrNull() ?: return null
            // An out-of-range major, such as "12.0", becomes null, which means unknown rather than
            // too old.
            return major.takeIf { it in 37..999 }
        }

        /** True when Google Play is installed and enabled on this box. */
        fun hasPlayStore(context: Context): Boolean =
            try {
                // A missing package throws and yields false. An installed but disabled package
                // also yields false.
                context.packageManager.getApplicationInfo("com.android.vending", 0).enabled
            } catch (t: Throwable) {
                false
            }

        /**
         * Is this box a TV by the leanback feature alone? [isTelevision] is
         * the broader check.
         */
        fun isTv(context: Context): Boolean =
            try {
                context.packageManager.hasSystemFeature("android.software.leanback")
            } catch (t: Throwable) {
                false
            }

        /**
         * Is this a television? Broader than leanback. Recognised by (1) the
         * leanback feature, (2) the canonical TV feature, (3) the Fire TV
         * feature, or (4) the UI_MODE_TYPE_TELEVISION mode; any one is enough.
         */
        fun isTelevision(context: Context): Boolean {
            // Each later check runs only when the earlier ones fail to recognise a TV.
            if (isTv(context)) return true
            val pm = context.packageManager
            val tvFeatures = listOf(
                "android.hardware.type.television",     // canonical Android TV
                "amazon.hardware.fire_tv",              // Fire TV
            )
            // A failing feature query counts as "not a TV" instead of aborting, so the UI-mode
            // check still runs.
            val hasTvFeature = runCatching {
                tvFeatures.any { pm.hasSystemFeature(it) }
            }.getOrDefault(false)
            if (hasTvFeature) return true
            return runCatching {
                // The safe cast lets a missing or unexpected service fall through to false.
                val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                uiMode?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
            }.getOrDefault(false)
        }

        /**
         * Form-factor decision from two signals: [television] (is this
         * an Android/Fire/Google TV?) and [smallestWidthDp] (smallest usable
         * width in dp).
         *   - a television is always "tv";
         *   - otherwise a smallest width ≥ 600dp is "tablet", else "phone".
         */
        fun formFactorOf(television: Boolean, smallestWidthDp: Int): String =
            when {
                television -> "tv"
                // The 600dp boundary is inclusive: 600 gives "tablet" and 599 gives "phone".
                smallestWidthDp >= 600 -> "tablet"
                else -> "phone"
            }

        /**
         * Form factor actually in use: "tv" for televisions, "tablet" for a
         * large-screen device (smallestWidthDp ≥ 600), otherwise "phone".
         */
        fun formFactor(context: Context): String {
            val smallestWidthDp: Int = try {
                context.resources.configuration.smallestScreenWidthDp
            } catch (t: Throwable) {
                // An unreadable configuration counts as 0dp, which makes a non-TV device a
                // "phone".
                0
            }
            return formFactorOf(isTelevision(context), smallestWidthDp)
        }
    }
}
