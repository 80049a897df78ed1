package recorder

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Placeholder until the issue "TronixRecorder: the network folder (SMB share)": the last status of each network folder. */
object NetStatusCache {
    @JvmField val lock = Any()
    @JvmField @Volatile var pending: Future<*>? = null
    @JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor()

    @JvmStatic fun get(key: String): NetStatus? = throw UnsupportedOperationException("TronixRecorder: the network folder (SMB share)")

    @JvmStatic fun record(which: Int, key: String, reachable: Boolean): Unit = throw UnsupportedOperationException("TronixRecorder: the network folder (SMB share)")
}
