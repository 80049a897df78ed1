package recorder

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** The last status of each network folder, by its profile's key, and the probe under way. */
object NetStatusCache {
    private val statuses = ConcurrentHashMap<String, NetStatus>()
    @JvmField val lock = Any()
    @JvmField @Volatile var pending: Future<*>? = null
    @JvmField val executor: ExecutorService = Executors.newCachedThreadPool { Thread(it, "tronix-net-probe").apply { isDaemon = true } }

    @JvmStatic fun get(key: String): NetStatus? = statuses[key]

    @JvmStatic fun put(key: String, status: NetStatus) {
        statuses[key] = status
    }

    /** Notes whether the folder answered just now, keeping the space last seen. */
    @JvmStatic
    fun record(key: String, reachable: Boolean) {
        val last = statuses[key]
        statuses[key] = NetStatus(reachable, System.currentTimeMillis(), last?.freeBytes ?: 0L, last?.totalBytes ?: 0L)
    }
}
