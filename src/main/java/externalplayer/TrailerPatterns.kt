package externalplayer

/** What ExternalPlayer.openTrailer accepts as a YouTube video id and as a search. */
object TrailerPatterns {
    @JvmField
    val VIDEO_ID = Regex("^[A-Za-z0-9_-]{11}$")

    /** Characters a trailer search drops: all but letters, digits, spaces and plain punctuation. */
    @JvmField
    val QUERY_DISALLOWED = Regex("[^\\p{L}\\p{N}\\s'&:.,!?-]")

    @JvmField
    val QUERY_SPACES = Regex("\\s+")
}
