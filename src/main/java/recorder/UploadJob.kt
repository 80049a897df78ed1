package recorder

/**
 * A recording at [localPath] to move into the network folder [root]; [remotePath] is its name
 * there once chosen, and [bytes] how much of it is there already.
 */
data class UploadJob(
    @JvmField val id: String,
    @JvmField val root: String,
    @JvmField val remotePath: String?,
    @JvmField val label: String,
    @JvmField val bytes: Long,
    @JvmField val localPath: String,
)
