@file:JvmName("TextUtils")

package text

/** A recording's file name as shown: without its .ts extension. */
fun displayName(fileName: String): String =
    if (fileName.endsWith(".ts", ignoreCase = true)) fileName.dropLast(3) else fileName
