package live.tronix.tv.security

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONObject

/** The web app's secret values, kept by [SecureValues]. */
@CapacitorPlugin(name = "SecureStore")
class SecureStorePlugin : Plugin() {

    @PluginMethod
    fun get(call: PluginCall) = withKey(call) { key ->
        JSObject().put("value", SecureValues.read(context, key) ?: JSONObject.NULL)
    }

    @PluginMethod
    fun set(call: PluginCall) = withKey(call) { key ->
        val value = call.getString("value") ?: return@withKey call.reject("value required", "BAD_REQUEST")
        SecureValues.write(context, key, value)
        call.resolve()
    }

    @PluginMethod
    fun remove(call: PluginCall) = withKey(call) { key ->
        SecureValues.remove(context, key)
        call.resolve()
    }

    /** Runs [block] with the call's key; a JSObject it gives is the answer, a store failure its code. */
    private fun withKey(call: PluginCall, block: (String) -> Any?) {
        val key = call.getString("key")
        if (key.isNullOrEmpty()) return call.reject("key required", "BAD_REQUEST")
        try {
            (block(key) as? JSObject)?.let(call::resolve)
        } catch (e: SecureValues.Unavailable) {
            call.reject(e.message, e.message)
        } catch (e: SecureValues.WriteFailed) {
            call.reject(e.message, e.message)
        }
    }
}
