package discovery

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import functions.NetBlock
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import live.tronix.tv.dvr.RecorderPlugin

/**
 * Looks for computers that share files: each address answering SMB is listed as host[:port]. The
 * addresses are the setting "findHosts" (host[:port], comma-separated) of the "tronix_netfolder"
 * preferences, or, without it, the device's own IPv4 network (at most its /24).
 */
class FindComputersTask(private val call: PluginCall) : NetBlock {
    override fun run() {
        val setting = RecorderPlugin.instance?.context?.getSharedPreferences("tronix_netfolder", 0)?.getString("findHosts", null)
        val targets = setting?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: ownNetwork()
        val config = SmbConfig.builder().withTimeout(2, TimeUnit.SECONDS).withSoTimeout(1500, TimeUnit.MILLISECONDS).build()
        val pool = Executors.newFixedThreadPool(32)
        val found = try {
            targets.map { target ->
                pool.submit<String?> {
                    val host = target.substringBeforeLast(':').takeIf { ':' in target } ?: target
                    val port = target.substringAfterLast(':', "445").toIntOrNull() ?: 445
                    runCatching { SMBClient(config).use { it.connect(host, port).close() }; target }.getOrNull()
                }
            }.mapNotNull { it.get() }
        } finally {
            pool.shutdownNow()
        }
        val computers = JSArray()
        found.forEach { computers.put(JSObject().put("host", it)) }
        call.resolve(JSObject().put("computers", computers))
    }

    /** The other addresses of the device's IPv4 networks, at most a /24 each. */
    private fun ownNetwork(): List<String> = NetworkInterface.getNetworkInterfaces().toList()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.interfaceAddresses }
        .filter { it.address is Inet4Address && it.address.isSiteLocalAddress }
        .flatMap { a ->
            val own = a.address.address.map { it.toInt() and 0xff }
            val prefix = a.networkPrefixLength.toInt().coerceAtLeast(24)
            val mask = (-1 shl (32 - prefix))
            val base = own.fold(0) { acc, b -> (acc shl 8) or b } and mask
            (1 until (1 shl (32 - prefix)) - 1).map { base or it }
                .map { n -> (0..3).joinToString(".") { ((n shr (24 - 8 * it)) and 0xff).toString() } }
                .filter { it != own.joinToString(".") }
        }
}
