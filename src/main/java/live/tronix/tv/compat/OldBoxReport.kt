/*
 * Posts one JSON row of box compatibility facts to a REST table and throttles repeats through
 * SharedPreferences. send checks the throttle, reuses or creates a stored device id, builds the
 * row from BoxInfo, then posts it on a background thread. The throttle timestamp and major are
 * written only after a 2xx response, so a failed post is tried again on the next call.
 */
package live.tronix.tv.compat

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

/**
 * Anonymous "too old device" report, posted to the `analytics_sessions`
 * table. It sends only the OS/model/WebView compatibility facts.
 */
object OldBoxReport {

    private const val TAG = "Tronix-Box"
    private const val PREFS = "tronix_compat"
    private const val DAY_MS = 24L * 60L * 60L * 1000L

    /** One report per install per 24 h, per WebView major: a changed WebView major reports again. */
    fun send(context: Context, box: BoxInfo) {
        val url = "https://analytics.example"
        val key = "YOUR_SUPABASE_PUBLISHABLE_KEY"
        if (url.isBlank() || key.isBlank()) {
            Log.i(TAG, "Too-old WebView (${box.webViewMajor}); the report is off in this build")
            return
        }
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // An unknown major becomes 0, a bucket apart from any real major, which majorOf limits to
        // 37..999.
        val major = box.webViewMajor ?: 0
        // Skips only when both hold. For example, 123 reported an hour ago and 124 now sends
        // again. The -1 default makes a first call always pass.
        if (now - prefs.getLong("reported_at", 0L) < DAY_MS && prefs.getInt("reported_major", -1) == major) {
            return
        }
        // The device id is created once and kept across reports, while session_id is new for each
        // row.
        val deviceId = prefs.getString("report_id", null) ?: ("native-" + UUID.randomUUID()).also {
            prefs.edit().putString("report_id", it).apply()
        }
        val row = JSONObject().apply {
            put("session_id", UUID.randomUUID().toString())
            put("device_id", deviceId)
            put("platform", if (BoxInfo.isTv(app)) "androidtv" else "android")
            put("app_version", "1.0.0".take(32))
            put("os_version", box.release.take(64))
            put("device_model", box.deviceModel)
            put("android_sdk", box.sdkInt)
            // Unknown values are left out of the row instead of being sent as null.
            box.webViewMajor?.let { put("webview_version", it) }
            box.webViewPackage?.let { put("webview_package", it.take(128)) }
        }
        Thread {
            var connection: HttpURLConnection? = null
            try {
                val conn = URL(url.trimEnd('/') + "/rest/v1/analytics_sessions").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 15_000
                conn.readTimeout = 15_000
                conn.setRequestProperty("apikey", key)
                conn.setRequestProperty("Authorization", "Bearer $key")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Prefer", "return=minimal")
                // Kept outside the try so the finally block can disconnect even when writing
                // fails.
                connection = conn
                // Kotlin's toByteArray encodes the JSON as UTF-8.
                conn.outputStream.use { it.write(row.toString().toByteArray()) }
                val code = conn.responseCode
                if (code in 200..299) {
                    prefs.edit().putLong("reported_at", now).putInt("reported_major", major).apply()
                }
                Log.i(TAG, "Too-old WebView report: HTTP $code")
            } catch (t: Throwable) {
                // Offline device: fail quietly.
                Log.w(TAG, "Too-old WebView report failed (${t.javaClass.simpleName})")
            } finally {
                try {
                    connection?.disconnect()
                } catch (t: Throwable) {
                }
            }
        }.start()
    }
}
