package recorder

/** What network folder names may hold, and the smb:// paths and labels made of them. */
object SmbPaths {
    @JvmField val ipv6Pattern = Regex("[0-9A-Fa-f:.]+")
    @JvmField val hostPattern = Regex("[A-Za-z0-9._-]+")
    @JvmField val badShareChars = "\"/\\[]:|<>+=;,*?"
    @JvmField val badFolderChars = "\"\\:|<>*?"

    /** As Windows writes a share: \\host\share. */
    @JvmStatic fun label(host: String, share: String): String = "\\\\$host\\$share"

    /** smb://host[:port]/share/folder/ with an IPv6 host in brackets and the port only when not 445. */
    @JvmStatic
    fun root(profile: UserProfile): String {
        val host = if (':' in profile.host) "[${profile.host}]" else profile.host
        val port = if (profile.port != 445) ":${profile.port}" else ""
        val folder = if (profile.folder.isEmpty()) "" else "${profile.folder}/"
        return "smb://$host$port/${profile.share}/$folder"
    }

    @JvmStatic fun path(profile: UserProfile, relative: String): String = root(profile) + relative
}
