/*
 * Runs one HTTPS server on loopback for the whole JVM, set up when the object is first used. It
 * generates a key pair with keytool, uses that keystore as both key and trust material, and makes
 * the resulting context the default for HttpsURLConnection before starting. Tests register a
 * status, a body and an optional Location for each path with serve. Requests are answered from
 * those maps, or with an empty 404 for unregistered paths. keytool and aapt are started by bare
 * name, so both must be on the PATH.
 */
package live.tronix.tv.updater

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * A local HTTPS server for the updater tests. Its certificate is made by the test (keytool) and
 * trusted by this JVM alone. The APKs it serves are real archives that aapt builds.
 */
object UpdateServer {
    private const val PASS = "tronix-test"
    private val dir = Files.createTempDirectory("tronix-update").toFile()
    private val keystore = File(dir, "test.p12")
    /**
     * Maps each path to its status and body. ConcurrentHashMaps are used because the handler reads
     * them on server threads while tests write to them.
     */
    private val routes = ConcurrentHashMap<String, Pair<Int, ByteArray>>()
    private val locations = ConcurrentHashMap<String, String>()
    private val server: HttpsServer

    init {
        run(
            "keytool", "-genkeypair", "-keystore", keystore.path, "-storetype", "PKCS12", "-storepass", PASS,
            "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
        )
        val ks = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, PASS.toCharArray()) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(
                KeyManagerFactory.getInstance("SunX509").apply { init(ks, PASS.toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(ks) }.trustManagers,
                null,
            )
        }
        // Every HttpsURLConnection created afterwards in this JVM uses this context.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { ex ->
                val (status, body) = routes[ex.requestURI.path] ?: (404 to ByteArray(0))
                locations[ex.requestURI.path]?.let { ex.responseHeaders.add("Location", it) }
                // -1 tells the server that no body follows, which an empty redirect or 404 needs.
                ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    fun url(path: String) = "https://127.0.0.1:${server.address.port}$path"

    /**
     * A second serve on the same path replaces its status and body, but a Location once set stays
     * until another one replaces it.
     */
    fun serve(path: String, body: ByteArray, status: Int = 200, location: String? = null) {
        routes[path] = status to body
        if (location != null) locations[path] = location
    }

    /** A real APK of [pkg] at [versionCode]. */
    fun apk(pkg: String, versionCode: Int): ByteArray {
        // Each archive is built in its own new directory under the server's temp folder.
        val work = Files.createTempDirectory(dir.toPath(), "apk").toFile()
        val manifest = File(work, "AndroidManifest.xml").apply {
            writeText(
                """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg" """ +
                    """android:versionCode="$versionCode" android:versionName="9.9"><application/></manifest>""",
            )
        }
        val apk = File(work, "app.apk")
        // The manifest is packaged against the framework resources at this fixed path, which must
        // exist.
        run("aapt", "package", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
        return apk.readBytes()
    }

    private fun run(vararg command: String) {
        // The output is read to the end before waiting, so a full pipe cannot block the tool, and
        // stderr is merged in so that a failure message shows it.
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "${command[0]} failed: $output" }
    }
}
