package recorder

/** A recording to move onto the network folder [root]; [remotePath] is its name there once known. */
class UploadJob(
    @JvmField val id: String,
    @JvmField val root: String,
    @JvmField val remotePath: String?,
    @JvmField val label: String,
    @JvmField val bytes: Long,
)
