package guide

import live.tronix.tv.lists.XmltvGuide
import refs.PanelCollector

/**
 * Fetches the guide for a panel: every channel's programmes that overlap [from]..[to], and for
 * the channels in [pastIds] those from [pastFrom] on too (epoch seconds).
 */
class PanelGuideCallback(
    private val collector: PanelCollector,
    private val url: String,
    private val from: Long,
    private val to: Long,
    private val pastIds: Set<String>,
    private val pastFrom: Long,
    private val connectTimeout: Int,
    private val readTimeout: Int,
) {
    /** Hands each programme to [store], which answers false to stop. */
    fun load(store: (XmltvGuide.Programme) -> Boolean) {
        XmltvGuide.read(url, connectTimeout, readTimeout) { p ->
            val since = if (p.channel in pastIds) minOf(from, pastFrom) else from
            if (p.stop <= since || p.start >= to) return@read true
            if (p.zoned) collector.anyLocalZone = true
            store(p)
        }
    }
}
