package recorder

/** An upload under way and the bytes of its recording still waiting to be sent. */
class UploadState(@JvmField val job: UploadJob, @JvmField val bytes: Long)
