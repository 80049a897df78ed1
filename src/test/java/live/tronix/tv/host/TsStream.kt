package live.tronix.tv.host

import android.app.Service
import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/**
 * A TV stream server on 127.0.0.1: /live.ts sends 188-byte packets that begin with the MPEG-TS
 * sync byte until the client goes, /short.ts sends 50,000 bytes of them, anything else is 404.
 */
class TsStream : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            when (ex.requestURI.path) {
                "/live.ts" -> {
                    ex.sendResponseHeaders(200, 0)
                    try {
                        ex.responseBody.use { out ->
                            var sent = 0L
                            while (true) { out.write(bytes(sent, 18_800)); out.flush(); sent += 18_800; Thread.sleep(5) }
                        }
                    } catch (gone: IOException) { }
                }
                "/short.ts" -> { ex.sendResponseHeaders(200, 50_000); ex.responseBody.use { it.write(bytes(0, 50_000)) } }
                else -> { ex.sendResponseHeaders(404, -1); ex.close() }
            }
        }
        executor = Executors.newCachedThreadPool()
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)

    companion object {
        /** The stream's [size] bytes from [from]. */
        fun bytes(from: Long, size: Int) = ByteArray(size) { val pos = from + it; if (pos % 188 == 0L) 0x47 else (pos % 251).toByte() }

        /** Android runs the services of [type] that the app started. */
        fun runServices(type: Class<out Service>) {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(Looper.getMainLooper()).idle()
            var intent: Intent? = shadowOf(app).nextStartedService
            while (intent != null) {
                Robolectric.buildService(type, intent).create().startCommand(0, 1)
                intent = shadowOf(app).nextStartedService
            }
        }

        /** Waits up to 20 s for [done], running the main looper meanwhile. */
        fun until(what: String, done: () -> Boolean) {
            val end = System.currentTimeMillis() + 20_000
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                check(System.currentTimeMillis() < end) { "waited for $what" }
                Thread.sleep(10)
            }
        }
    }
}
