package recorder

/** A network folder with the password to use, if any. */
class NetFolderConfig(@JvmField val profile: UserProfile, @JvmField val password: String?)
