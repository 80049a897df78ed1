@file:JvmName("Strings")

package text

/** The text with leading and trailing whitespace removed, for Java callers. */
fun trim(value: CharSequence): CharSequence = value.trim()
