package externalplayer

/** One intent that openTrailer tries: its action, data address, target app and search query. */
class TrailerAttempt(
    @JvmField val actionName: String,
    @JvmField val data: String? = null,
    @JvmField val packageName: String? = null,
    @JvmField val className: String? = null,
    @JvmField val query: String? = null,
)
