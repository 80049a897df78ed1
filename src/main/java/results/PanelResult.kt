package results

/** What a panel guide load stored. */
class PanelResult(@JvmField val channels: Int, @JvmField val programmes: Int, @JvmField val truncated: Boolean)
