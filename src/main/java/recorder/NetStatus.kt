package recorder

/** Whether a network folder answered when last checked, with its space then. */
class NetStatus(@JvmField val reachable: Boolean, @JvmField val checkedAt: Long, @JvmField val freeBytes: Long, @JvmField val totalBytes: Long)
