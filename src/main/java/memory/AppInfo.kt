package memory

/** A launchable app: its package, the label shown for it, and whether it is a system app. */
data class AppInfo(val packageName: String, val label: String, val system: Boolean)

/** An app in list order, with its last use (null when unknown) and whether it likely still runs. */
data class RankedApp(val app: AppInfo, val lastUsed: Long?, val likelyRunning: Boolean)

/** What a usage event says of an app. */
enum class UsageKind { FOREGROUND, BACKGROUND, SERVICE_START, SERVICE_STOP }

/** One usage event of an app, at [timestamp] (epoch milliseconds). */
data class UsageEvent(val packageName: String, val kind: UsageKind, val timestamp: Long)
