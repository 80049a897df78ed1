@file:JvmName("StringUtils")

package text

/** Kotlin's isBlank, for Java callers. */
fun isBlank(value: CharSequence): Boolean = value.isBlank()

/** Kotlin's startsWith, for Java callers. */
fun startsWith(value: String, prefix: String, ignoreCase: Boolean): Boolean = value.startsWith(prefix, ignoreCase)

/** Kotlin's endsWith, for Java callers. */
fun endsWith(value: String, suffix: String, ignoreCase: Boolean): Boolean = value.endsWith(suffix, ignoreCase)

/** Kotlin's regionMatches, for Java callers. */
fun regionMatches(thisOffset: Int, otherOffset: Int, length: Int, value: String, other: String, ignoreCase: Boolean): Boolean =
    value.regionMatches(thisOffset, other, otherOffset, length, ignoreCase)

/** Equal when case is ignored, as account names are on a file server. */
fun sameText(a: String, b: String): Boolean = a.equals(b, ignoreCase = true)
