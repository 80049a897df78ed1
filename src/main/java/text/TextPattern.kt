package text

/** A regular expression that a whole text must match. */
class TextPattern(pattern: String) {
    private val regex = Regex(pattern)

    fun matches(value: CharSequence): Boolean = regex.matches(value)
}
