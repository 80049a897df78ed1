package recorder

/** A recording on the network folder, by its path there. */
class NetFileEntry(@JvmField val path: String, @JvmField val size: Long, @JvmField val modified: Long)
