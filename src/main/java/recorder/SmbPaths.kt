package recorder

import text.TextPattern

/** Placeholder until the issue "TronixRecorder: the network folder (SMB share)": network folder names and paths. */
object SmbPaths {
    @JvmField val ipv6Pattern = TextPattern("[0-9A-Fa-f:.]+")
    @JvmField val hostPattern = TextPattern("[A-Za-z0-9._-]+")
    @JvmField val badShareChars = "\"/\\[]:|<>+=;,*?"
    @JvmField val badFolderChars = "\"\\:|<>*?"

    @JvmStatic fun label(host: String, share: String): String = throw UnsupportedOperationException("TronixRecorder: the network folder (SMB share)")

    @JvmStatic fun root(profile: UserProfile): String = throw UnsupportedOperationException("TronixRecorder: the network folder (SMB share)")

    @JvmStatic fun path(profile: UserProfile, relative: String): String = throw UnsupportedOperationException("TronixRecorder: the network folder (SMB share)")
}
