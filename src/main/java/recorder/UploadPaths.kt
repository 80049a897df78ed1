package recorder

import java.io.File

/** Where uploads go in the network folder. */
object UploadPaths {
    /** The recording's own file name, until the upload has chosen one. */
    @JvmStatic fun defaultRelative(job: UploadJob): String = File(job.localPath).name
}
