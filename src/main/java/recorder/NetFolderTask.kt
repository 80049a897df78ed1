package recorder

import android.content.Context
import com.getcapacitor.PluginCall
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2CreateOptions
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.share.DiskShare
import functions.NetBlock
import java.io.IOException
import java.util.EnumSet
import java.util.concurrent.TimeUnit
import live.tronix.tv.dvr.NetFailure
import live.tronix.tv.dvr.NetUserError
import live.tronix.tv.dvr.RecorderPlugin
import live.tronix.tv.security.SecureValues

/**
 * Tests a network folder: connects with its account, makes sure the folder is there and can be
 * written, and reads the share's space. Saving does the same, then keeps the folder and its password.
 */
class NetFolderTask private constructor(
    private val config: NetFolderConfig, private val call: PluginCall, private val plugin: RecorderPlugin, private val save: Boolean,
) : NetBlock {
    constructor(config: NetFolderConfig, call: PluginCall, plugin: RecorderPlugin) : this(config, call, plugin, true)
    constructor(call: PluginCall, plugin: RecorderPlugin, config: NetFolderConfig) : this(config, call, plugin, false)

    override fun run() {
        val result = probe(config)
        if (save && result.ok) {
            val app = plugin.context.applicationContext
            synchronized(RecordingStorage.secretLock) {
                try {
                    if (config.password != null) SecureValues.write(app, PASSWORD, config.password) else SecureValues.remove(app, PASSWORD)
                } catch (e: Exception) {
                    throw NetUserError("The password could not be stored")
                }
            }
            RecordingStorage.saveProfile(app, config.profile)
            NetStatusCache.put(config.profile.key(), NetStatus(true, System.currentTimeMillis(), result.freeBytes, result.totalBytes))
        }
        call.resolve(plugin.testJson(result))
    }

    companion object {
        /** The network folder's password in the secure store. */
        const val PASSWORD = "tronix-netfolder-pw"

        /** The network folder's stored password, read under the secret lock. */
        @JvmStatic
        fun password(context: Context): String? =
            synchronized(RecordingStorage.secretLock) { SecureValues.read(context, PASSWORD) }

        private val config = SmbConfig.builder().withTimeout(15, TimeUnit.SECONDS).withSoTimeout(15, TimeUnit.SECONDS).build()

        /** Opens the folder's share with [password] (a guest without an account), runs [block], and closes all. */
        @JvmStatic
        fun <T> withShare(profile: UserProfile, password: String?, block: (DiskShare) -> T): T = SMBClient(config).use { client ->
            val connection = try {
                client.connect(profile.host, profile.port)
            } catch (e: IOException) {
                throw NetFailure("unreachable", e)
            }
            val auth = if (profile.user.isEmpty()) AuthenticationContext.guest()
            else AuthenticationContext(profile.user, password.orEmpty().toCharArray(), profile.domain)
            val session = try {
                connection.authenticate(auth)
            } catch (e: SMBApiException) {
                throw NetFailure("auth", e)
            }
            val share = try {
                session.connectShare(profile.share) as? DiskShare
            } catch (e: SMBApiException) {
                throw NetFailure("no_share", e)
            } ?: throw NetFailure("no_share", null)
            share.use(block)
        }

        /** The folder's path on its share, as SMB writes it. */
        @JvmStatic
        fun sharePath(profile: UserProfile, relative: String = ""): String =
            (profile.folder.split('/') + relative.split('/')).filter { it.isNotEmpty() }.joinToString("\\")

        @JvmStatic
        fun probe(config: NetFolderConfig): ProbeResult = try {
            withShare(config.profile, config.password) { share ->
                var path = ""
                for (part in sharePath(config.profile).split('\\').filter { it.isNotEmpty() }) {
                    path = if (path.isEmpty()) part else "$path\\$part"
                    try {
                        if (!share.folderExists(path)) share.mkdir(path)
                    } catch (e: SMBApiException) {
                        throw NetFailure("no_folder", e)
                    }
                }
                try {
                    share.openFile(sharePath(config.profile, ".tronix-write-test"), EnumSet.of(AccessMask.GENERIC_WRITE, AccessMask.DELETE),
                        null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OVERWRITE_IF,
                        EnumSet.of(SMB2CreateOptions.FILE_DELETE_ON_CLOSE)).use { it.write(byteArrayOf(1), 0L) }
                } catch (e: SMBApiException) {
                    throw NetFailure("read_only", e)
                }
                val info = share.shareInformation
                ProbeResult(true, null, info.callerFreeSpace, info.totalSpace)
            }
        } catch (e: NetFailure) {
            ProbeResult(false, e.reason, 0L, 0L)
        }
    }
}
