package recorder

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject
import tuples.ValuePair

/** Placeholder until the issue "TronixRecorder: recordings on the network folder": the list entries of network recordings. */
object NetRecordings {
    @JvmField val executor: ExecutorService = Executors.newCachedThreadPool()
    @JvmField @Volatile var lastListing: ValuePair? = null

    @JvmStatic
    fun entryJson(id: String, name: String, meta: JSONObject?, path: String, playUrl: String, bytes: Long,
                  modified: Long, uploading: Boolean, label: String): JSONObject = throw UnsupportedOperationException("TronixRecorder: recordings on the network folder")
}
