@file:JvmName("TextUtils")

package text

/** A recording's file name as shown: without its .ts extension. */
fun displayName(fileName: String): String =
    if (fileName.endsWith(".ts", ignoreCase = true)) fileName.dropLast(3) else fileName

// Kotlin's text functions, for Java callers.

fun trim(value: CharSequence): CharSequence = value.trim()

fun trimStart(value: String, vararg chars: Char): String = value.trimStart(*chars)

fun trimEnd(value: String, vararg chars: Char): String = value.trimEnd(*chars)

fun trimChars(value: String, vararg chars: Char): String = value.trim(*chars)

/** The first index of [char] from [startIndex], case-sensitive; the mask is not used. */
fun indexOf(value: CharSequence, char: Char, startIndex: Int, @Suppress("UNUSED_PARAMETER") mask: Int): Int =
    value.indexOf(char, startIndex)

fun contains(value: CharSequence, char: Char): Boolean = value.contains(char)

fun contains(value: CharSequence, other: CharSequence, ignoreCase: Boolean): Boolean = value.contains(other, ignoreCase)

fun substringAfterLast(value: String, delimiter: Char): String = value.substringAfterLast(delimiter)

fun split(value: String, delimiters: CharArray): List<String> = value.split(*delimiters)
