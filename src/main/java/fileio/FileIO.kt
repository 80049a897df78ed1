package fileio

import java.io.File

/** Whole-file UTF-8 text reads and writes, for Java callers. */
object FileIO {
    @JvmStatic fun readText(file: File): String = file.readText()

    @JvmStatic fun writeText(file: File, text: String) = file.writeText(text)
}
