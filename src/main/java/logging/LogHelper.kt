package logging

import android.util.Log

/** Warnings for the log, built from parts so callers need no string building. */
object LogHelper {
    @JvmStatic
    fun warn(start: String, detail: String, end: String, tag: String) {
        Log.w(tag, start + detail + end)
    }
}
