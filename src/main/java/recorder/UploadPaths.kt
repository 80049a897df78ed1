package recorder

/** Placeholder until the issue "TronixRecorder: recordings on the network folder": where uploads go on the share. */
object UploadPaths {
    @JvmStatic fun defaultRelative(job: UploadJob): String = throw UnsupportedOperationException("TronixRecorder: recordings on the network folder")
}
