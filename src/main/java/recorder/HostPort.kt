package recorder

/** A file server's host and port. */
class HostPort(@JvmField val host: String, @JvmField val port: Int)
