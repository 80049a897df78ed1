package recorder

import org.json.JSONObject

/** Planned recordings to and from JSON, as the web app sends them and as they are kept. */
object ScheduleParser {
    /** The slot in [data] (id, channel, title, start, end, padBeforeMs, padAfterMs, url), or null without id or times. */
    @JvmStatic
    fun parse(data: JSONObject): ScheduleSlot? {
        val id = data.optString("id").trim()
        val start = data.optLong("start")
        val end = data.optLong("end")
        if (id.isEmpty() || start <= 0 || end <= 0) return null
        val channel = data.optString("channel").trim()
        return ScheduleSlot(id, channel, data.optString("title").trim().ifEmpty { channel }, start, end,
            data.optLong("padBeforeMs").coerceAtLeast(0), data.optLong("padAfterMs").coerceAtLeast(0), data.optString("url"))
    }

    /** The slots whose window has not ended at [now], soonest first. */
    @JvmStatic
    fun upcoming(now: Long, slots: List<ScheduleSlot>): List<ScheduleSlot> =
        slots.filter { it.windowEnd() > now }.sortedBy { it.start }

    @JvmStatic
    fun toJson(slot: ScheduleSlot): JSONObject = JSONObject()
        .put("id", slot.id).put("channel", slot.channel).put("title", slot.title).put("start", slot.start)
        .put("end", slot.end).put("padBeforeMs", slot.padBeforeMs).put("padAfterMs", slot.padAfterMs).put("url", slot.url)
}
