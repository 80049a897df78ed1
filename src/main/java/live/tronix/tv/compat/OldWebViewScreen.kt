package live.tronix.tv.compat

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import live.tronix.tv.R
import live.tronix.tv.i18n.AppLanguage

/** The screen shown instead of the app when the system WebView is too old for it. */
object OldWebViewScreen {

    fun build(activity: Activity, box: BoxInfo): View {
        val loc = AppLanguage.localized(activity)
        val pad = (48 * activity.resources.displayMetrics.density).toInt()
        fun text(value: String, size: Float, color: Int) = TextView(activity).apply {
            text = value
            textSize = size
            setTextColor(color)
            gravity = Gravity.CENTER
            setPadding(0, pad / 4, 0, pad / 4)
        }
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutDirection = loc.resources.configuration.layoutDirection
            setBackgroundColor(Color.BLACK)
            setPadding(pad, pad, pad, pad)
            addView(text(loc.getString(R.string.old_webview_title), 26f, Color.WHITE))
            addView(text(loc.getString(R.string.old_webview_body, BoxInfo.MIN_WEBVIEW_MAJOR), 18f, Color.WHITE))
            addView(text(loc.getString(
                R.string.old_webview_details,
                box.webViewPackage ?: "?", box.webViewVersionName ?: "?",
                box.release, box.sdkInt, box.deviceModel,
            ), 14f, Color.LTGRAY))
        }
    }
}
