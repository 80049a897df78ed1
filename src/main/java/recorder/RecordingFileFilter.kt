package recorder

import java.io.File
import java.io.FileFilter

/** Accepts the recording files: .ts files. */
class RecordingFileFilter : FileFilter {
    override fun accept(file: File): Boolean = file.isFile && file.name.endsWith(".ts", ignoreCase = true)
}
