package guide

import java.io.File

/** What a list download answered: its status, the file written (null without one), and how much. */
class ListResult(
    @JvmField val status: Int,
    @JvmField val file: File?,
    @JvmField val bytes: Long,
    @JvmField val items: Int,
    @JvmField val cut: Boolean,
)

/** A guide fetched for some channels, written to [file]. */
class GuideResult(
    @JvmField val status: Int,
    @JvmField val file: File,
    @JvmField val bytes: Long,
    @JvmField val channels: Int,
    @JvmField val programmes: Int,
    @JvmField val truncated: Boolean,
)

/** One programme of a stored guide, times in epoch seconds. */
class GuideRow(
    @JvmField val start: Long,
    @JvmField val stop: Long,
    @JvmField val title: String,
    @JvmField val category: String?,
)

/** What a stored guide holds. */
class GuideSummary(
    @JvmField val fetchedAt: Long,
    @JvmField val from: Long,
    @JvmField val to: Long,
    @JvmField val channels: Int,
    @JvmField val programmes: Int,
    @JvmField val truncated: Boolean,
)
