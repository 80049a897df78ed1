package recorder

import android.content.Context

/** Placeholder until the issue "TronixRecorder: recordings on the network folder": moves recordings onto the network folder. */
object RecordingMonitor {
    /** No upload can be pending before network recordings exist. */
    @JvmStatic fun isActive(context: Context): Boolean = false

    @JvmStatic fun ensureStarted(context: Context): Unit = throw UnsupportedOperationException("TronixRecorder: recordings on the network folder")

    @JvmStatic fun activeUploads(context: Context): ArrayList<UploadState> = throw UnsupportedOperationException("TronixRecorder: recordings on the network folder")
}
