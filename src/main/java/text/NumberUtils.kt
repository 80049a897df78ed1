@file:JvmName("NumberUtils")

package text

/** Kotlin's toIntOrNull, for Java callers. */
fun toIntOrNull(value: String, radix: Int): Int? = value.toIntOrNull(radix)
