package recorder

/** A network folder: where it is, the account and its label. */
class UserProfile(
    @JvmField val host: String,
    @JvmField val port: Int,
    @JvmField val share: String,
    @JvmField val folder: String,
    @JvmField val domain: String,
    @JvmField val user: String,
    @JvmField val label: String,
) {
    /** Names the folder and account, for the statuses kept of it. */
    fun key(): String = "$domain\\$user@${host.lowercase()}:$port/$share/$folder"
}
