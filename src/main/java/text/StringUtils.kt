@file:JvmName("StringUtils")

package text

/** Kotlin's isBlank, for Java callers. */
fun isBlank(value: CharSequence): Boolean = value.isBlank()

/** Kotlin's startsWith, for Java callers. */
fun startsWith(value: String, prefix: String, ignoreCase: Boolean): Boolean = value.startsWith(prefix, ignoreCase)
