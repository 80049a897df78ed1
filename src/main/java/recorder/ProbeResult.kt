package recorder

/** What testing a network folder found; the space is known when [ok]. */
class ProbeResult(@JvmField val ok: Boolean, @JvmField val reason: String?, @JvmField val freeBytes: Long, @JvmField val totalBytes: Long)
