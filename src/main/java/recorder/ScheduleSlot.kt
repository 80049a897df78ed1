package recorder

/** A recording planned from [start] to [end] (ms), with pads before and after, of the stream [url]. */
class ScheduleSlot(
    @JvmField val id: String,
    @JvmField val channel: String,
    @JvmField val title: String,
    @JvmField val start: Long,
    @JvmField val end: Long,
    @JvmField val padBeforeMs: Long,
    @JvmField val padAfterMs: Long,
    @JvmField val url: String,
) {
    /** When the recording starts and ends, pads included. */
    fun windowStart() = start - padBeforeMs
    fun windowEnd() = end + padAfterMs
}
