package memory

/** Which apps the app manager lists and closes, and how it measures what closing them freed. */
object MemoryPolicy {
    /** Apps whose memory is measured one by one; the rest are closed together. */
    const val MEASURED = 8

    /** Pause after asking an app to stop, before memory is read again. */
    const val SETTLE_MS = 250L

    /** One closed app and the memory it freed. */
    data class Freed(val packageName: String, val bytes: Long)

    /**
     * [closed] counts every app that accepted the request; [freed] has a row for each measured app
     * that did, [restClosed] and [restBytes] count the apps past the measured ones together.
     */
    data class CloseResult(
        val closed: Int,
        val freed: List<Freed>,
        val availBefore: Long,
        val restClosed: Int,
        val restBytes: Long,
    )

    /** Apps that may be closed: never this app, a home screen, or a protected package. */
    fun candidates(apps: List<AppInfo>, ownPackage: String, launchers: Set<String>): List<AppInfo> =
        apps.filter {
            it.packageName != ownPackage && it.packageName !in launchers &&
                it.packageName !in ProtectedPackages.NEVER_CLOSE
        }

    /** What the list shows without usage times: the candidates, each package once, by label. */
    fun listable(apps: List<AppInfo>, ownPackage: String, launchers: Set<String>): List<AppInfo> =
        candidates(apps, ownPackage, launchers).distinctBy { it.packageName }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.label })

    fun isListed(packageName: String?, listed: List<AppInfo>): Boolean =
        packageName != null && listed.any { it.packageName == packageName }

    /**
     * Asks each app in [packages] to stop, in the order given. Each of the first [MEASURED] is
     * measured on its own: the rise of available memory ([availMem]) after a pause, never below
     * zero. The others are asked one after another and measured together after one pause.
     */
    fun closeAll(
        packages: List<String>,
        kill: (String) -> Boolean,
        availMem: () -> Long,
        sleep: (Long) -> Unit,
    ): CloseResult {
        val availBefore = availMem()
        var last = availBefore
        val freed = ArrayList<Freed>()
        for (pkg in packages.take(MEASURED)) {
            if (!kill(pkg)) continue
            sleep(SETTLE_MS)
            val now = availMem()
            freed += Freed(pkg, (now - last).coerceAtLeast(0))
            last = now
        }
        val restClosed = packages.drop(MEASURED).count(kill)
        var restBytes = 0L
        if (restClosed > 0) {
            sleep(SETTLE_MS)
            restBytes = (availMem() - last).coerceAtLeast(0)
        }
        return CloseResult(freed.size + restClosed, freed, availBefore, restClosed, restBytes)
    }
}
