package externalplayer

/** Which links ExternalPlayer.openLink hands to a browser. */
object LinkPolicy {
    /** Found anywhere, it refuses the link: whitespace, control or quote characters, or user info. */
    @JvmField
    val BLOCKED = Regex("[\\s\\x00-\\x1F\\x7F<>\"'\\\\]|^[A-Za-z]+://[^/?#]*@")

    /** A whole https address of a named host, with an optional port, path, query and fragment. */
    @JvmField
    val WEB_URL = Regex("^https://[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+(:\\d{1,5})?([/?#].*)?$")
}
