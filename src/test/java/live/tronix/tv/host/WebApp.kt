package live.tronix.tv.host

import android.os.Looper
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ConcurrentLinkedQueue

/** Calls plugins through the bridge as the web app does, and keeps what the page is sent back. */
class WebApp(private val bridge: Bridge) : MessageHandler(bridge, bridge.webView, null) {
    /** One answer the page got: the call's id, resolved or rejected, and the JSON it carried. */
    data class Answer(val callbackId: String, val ok: Boolean, val data: JSONObject)

    val answers = ConcurrentLinkedQueue<Answer>()
    private var next = 0

    override fun sendResponseMessage(call: PluginCall, success: PluginResult?, error: PluginResult?) {
        // A resolve() with no data sends neither result, as the bridge does.
        val json = (success ?: error)?.let { JSONObject(it.toString()) } ?: JSONObject()
        answers.add(Answer(call.callbackId, error == null, json))
    }

    /** Invokes [method] of [plugin] and waits for its answer. */
    fun call(plugin: String, method: String, data: JSObject = JSObject()): Answer {
        val id = start(plugin, method, data)
        return waitFor(id)
    }

    /** Invokes [method] without waiting; the answers carry the returned callback id. */
    fun start(plugin: String, method: String, data: JSObject = JSObject()): String {
        val id = "cb-${++next}"
        bridge.getPlugin(plugin).invoke(method, PluginCall(this, plugin, id, method, data))
        return id
    }

    fun all(id: String): List<Answer> = answers.filter { it.callbackId == id }

    fun waitFor(id: String, timeoutMs: Long = 20_000): Answer {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            all(id).lastOrNull()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no answer to $id")
    }
}
