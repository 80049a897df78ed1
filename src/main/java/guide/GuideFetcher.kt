package guide

import java.io.File
import live.tronix.tv.lists.XmltvGuide
import org.json.JSONArray
import org.json.JSONObject

/** Fetches the programmes of some channels inside a window and writes them to a file. */
object GuideFetcher {
    /** The most programmes one file takes; past it the guide is cut to fit. */
    const val MAX_PROGRAMMES = 50_000

    /**
     * Keeps the programmes of [ids] that overlap [from]..[to] (epoch seconds) and writes them as
     * JSON, channel id → rows of [start, stop, title, category], to a new file in [dir]. [work]
     * is the scratch folder the download may use.
     */
    @JvmStatic
    fun fetch(url: String, ids: List<String>, from: Long, to: Long, connectTimeout: Int, readTimeout: Int, dir: File, work: File): GuideResult {
        val wanted = ids.toSet()
        val byChannel = LinkedHashMap<String, JSONArray>()
        var programmes = 0
        var truncated = false
        val (status, _) = XmltvGuide.read(url, connectTimeout, readTimeout) { p ->
            if (p.channel in wanted && p.stop > from && p.start < to) {
                if (programmes >= MAX_PROGRAMMES) {
                    truncated = true
                    return@read false
                }
                byChannel.getOrPut(p.channel) { JSONArray() }
                    .put(JSONArray().put(p.start).put(p.stop).put(p.title).put(p.category ?: JSONObject.NULL))
                programmes++
            }
            true
        }
        dir.mkdirs()
        val file = try {
            File.createTempFile("guide-", ".json", dir).apply { writeText(JSONObject(byChannel as Map<*, *>).toString()) }
        } catch (e: java.io.IOException) {
            throw live.tronix.tv.lists.ListDownload.FileTrouble(e)
        }
        return GuideResult(status, file, file.length(), byChannel.size, programmes, truncated)
    }
}
