/*
 * Calls each StoreBilling method through the web bridge and expects every one to resolve with a
 * no-store answer. That means not ready, nothing available, buying unavailable, no purchases, a
 * null store and the direct flavour.
 */
package live.tronix.tv.billing

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import live.tronix.tv.MainActivity
import live.tronix.tv.host.Device
import live.tronix.tv.host.WebApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreBillingPluginTest {
    @Test
    fun everyMethodAnswersThatThisBuildHasNoStore() {
        Device.prepare()
        val web = WebApp(Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge)
        // Each call must resolve successfully; only the returned data is compared.
        fun call(method: String, data: JSObject = JSObject()): JSONObject =
            web.call("StoreBilling", method, data).also { assertTrue(it.ok) }.data

        assertEquals("{\"ready\":false}", call("connect").toString())
        // The list mixes a padded id, a blank id, an entry without an id, a bare string and a
        // duplicate. The result holds "premium" once, so ids are trimmed and the blank, missing,
        // non-object and repeated entries are dropped.
        val products = JSArray().put(JSObject().put("productId", " premium ")).put(JSObject().put("productId", "  "))
            .put(JSObject()).put("loose").put(JSObject().put("productId", "premium"))
        assertEquals("{\"products\":{\"premium\":{\"available\":false}}}", call("products", JSObject().put("products", products)).toString())
        assertEquals("{\"products\":{}}", call("products").toString())
        assertEquals("{\"available\":false}", call("product", JSObject().put("productId", "premium")).toString())
        assertEquals("{\"result\":\"unavailable\"}", call("buy", JSObject().put("productId", "premium")).toString())
        assertEquals("{}", call("finish", JSObject().put("token", "t")).toString())
        assertEquals("{\"purchases\":[]}", call("owned").toString())
        val info = call("info")
        assertTrue(info.isNull("store"))
        assertEquals(false, info.getBoolean("ready"))
        assertEquals("direct", info.getString("flavor"))
    }
}
