package recorder

/** A planned recording that did not start, why, and when that was found. */
class MissedItem(
    @JvmField val id: String,
    @JvmField val channel: String,
    @JvmField val title: String,
    @JvmField val start: Long,
    @JvmField val reason: String,
    @JvmField val at: Long,
)
