/*
 * Capacitor plugin that answers every billing call with a fixed "nothing available" reply. No call
 * ever rejects, so web code always gets data back. Only products looks at its input: it echoes
 * each requested id with available false.
 */
package live.tronix.tv.billing;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This build has no store. Every billing method exists so the bridge can
 * route to it; none ever reports an available product or a purchase.
 */
@CapacitorPlugin(name = "StoreBilling")
public final class StoreBillingPlugin extends Plugin {

    @PluginMethod
    public final void connect(final PluginCall call) {
        final JSObject result = new JSObject();
        // Resolved, not rejected, so callers read ready false instead of handling an error.
        result.put("ready", false);
        call.resolve(result);
    }

    @PluginMethod
    public final void products(final PluginCall call) {
        // Every requested line is "no store product".
        final JSObject map = new JSObject();
        // A call without a products array skips the loop and resolves with an empty map.
        final JSONArray ids = call.getArray("products");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                // optJSONObject gives null for entries that are not objects, and optString gives
                // "" for a missing key. So ["x", {}] adds nothing, and only ids that are non-empty
                // after Strings.trim get a key.
                final JSONObject spec = ids.optJSONObject(i);
                final String raw = (spec != null) ? spec.optString("productId") : null;
                final String id = (raw != null) ? (String) text.Strings.trim(raw).toString() : null;
                if ((id == null) || id.length() == 0) {
                    continue;
                }
                final JSObject unavailable = new JSObject();
                unavailable.put("available", false);
                // A repeated id overwrites the same key with an equal value, so each id appears
                // once.
                map.put(id, unavailable);
            }
        }
        final JSObject result = new JSObject();
        // Reply shape: {"products": {"<id>": {"available": false}, ...}}.
        result.put("products", map);
        call.resolve(result);
    }

    @PluginMethod
    public final void product(final PluginCall call) {
        final JSObject result = new JSObject();
        result.put("available", false);
        call.resolve(result);
    }

    @PluginMethod
    public final void buy(final PluginCall call) {
        final JSObject result = new JSObject();
        // A purchase attempt resolves with result "unavailable" and never reaches a store.
        result.put("result", "unavailable");
        call.resolve(result);
    }

    @PluginMethod
    public final void finish(final PluginCall call) {
        // Resolves with no data, whatever the call names.
        call.resolve();
    }

    @PluginMethod
    public final void owned(final PluginCall call) {
        final JSObject result = new JSObject();
        // Always an empty array, so nothing ever counts as owned.
        result.put("purchases", new JSArray());
        call.resolve(result);
    }

    @PluginMethod
    public final void info(final PluginCall call) {
        final JSObject result = new JSObject();
        // JSONObject.NULL keeps the store key in the reply as JSON null; putting a Java null would
        // remove the key.
        result.put("store", JSONObject.NULL);
        result.put("ready", false);
        result.put("flavor", "direct");
        call.resolve(result);
    }
}
