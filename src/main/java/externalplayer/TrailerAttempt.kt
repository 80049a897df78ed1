package externalplayer

/** One intent that openTrailer tries: its action, data address, target app and search query. */
class TrailerAttempt(
    @JvmField val actionName: String,
    @JvmField val data: String? = null,
    @JvmField val packageName: String? = null,
    @JvmField val className: String? = null,
    @JvmField val query: String? = null,
) {
    /** [mask] names the fields left at their defaults: 2 data, 4 packageName, 8 className, 16 query. */
    constructor(mask: Int, actionName: String, data: String?, packageName: String?, query: String?) : this(
        actionName,
        data.takeIf { mask and 2 == 0 },
        packageName.takeIf { mask and 4 == 0 },
        null,
        query.takeIf { mask and 16 == 0 },
    )
}
