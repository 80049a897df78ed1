package recorder

/** An upload under way and the bytes it has sent. */
class UploadState(@JvmField val job: UploadJob, @JvmField val bytes: Long)
