/*
 * Stand-in for libmpv's Java binding (dev.jdtech.mpv.MPVLib), which no registry here serves: a
 * plain stand-in with only the members MpvEngine calls. It takes every option, property and
 * command and plays nothing; reads find no value, and no event or log line ever comes.
 */
package dev.jdtech.mpv

import android.content.Context
import android.view.Surface

object MPVLib {
    interface EventObserver {
        fun eventProperty(property: String)
        fun eventProperty(property: String, value: Long)
        fun eventProperty(property: String, value: Boolean)
        fun eventProperty(property: String, value: String)
        fun eventProperty(property: String, value: Double)
        fun event(eventId: Int)
    }

    fun interface LogObserver {
        fun logMessage(prefix: String, level: Int, text: String)
    }

    fun create(context: Context) {}
    fun init() {}
    fun destroy() {}
    fun attachSurface(surface: Surface) {}
    fun detachSurface() {}
    fun command(cmd: Array<String>) {}
    fun setOptionString(name: String, value: String): Int = 0
    fun observeProperty(property: String, format: Int) {}
    fun setPropertyString(property: String, value: String) {}
    fun setPropertyBoolean(property: String, value: Boolean) {}
    fun setPropertyDouble(property: String, value: Double) {}
    fun getPropertyString(property: String): String? = null
    fun getPropertyBoolean(property: String): Boolean? = null
    fun getPropertyInt(property: String): Int? = null
    fun getPropertyDouble(property: String): Double? = null
    fun addObserver(observer: EventObserver) {}
    fun removeObserver(observer: EventObserver) {}
    fun addLogObserver(observer: LogObserver) {}
    fun removeLogObserver(observer: LogObserver) {}
}
