package recorder

/** A network folder: where it is, the account and its label. Placeholder for key() until the issue "TronixRecorder: the network folder (SMB share)". */
class UserProfile(
    @JvmField val host: String,
    @JvmField val port: Int,
    @JvmField val share: String,
    @JvmField val folder: String,
    @JvmField val domain: String,
    @JvmField val user: String,
    @JvmField val label: String,
) {
    fun key(): String = throw UnsupportedOperationException("TronixRecorder: the network folder (SMB share)")
}
