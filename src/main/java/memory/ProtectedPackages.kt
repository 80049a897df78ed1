package memory

/** What the app manager never touches. */
object ProtectedPackages {
    /** Folders in this app's cache that clearing keeps: "updates" holds a downloaded update. */
    val KEEP_CACHE: Set<String> = setOf("updates")

    /** Parts of the system that are never listed or closed, whatever launcher entry they have. */
    val NEVER_CLOSE: Set<String> = setOf(
        "android",
        "com.android.systemui",
        "com.android.settings",
        "com.android.tv.settings",
        "com.android.vending",
        "com.google.android.gms",
        "com.google.android.gsf",
        "com.google.android.katniss",
        "com.amazon.tv.settings",
        "com.amazon.venezia",
    )
}
