package live.tronix.tv.security

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.security.MessageDigest

/**
 * Integrity check of the running copy, and the signer fingerprints that updates are matched
 * against (SHA-256 of each signing certificate, lowercase hex).
 */
object TamperGuard {
    private const val PACKAGE = "live.tronix.tv"

    /** Why this copy fails its integrity check, or null when it passes. */
    fun problem(context: Context): String? {
        // A repackaged copy runs under another application id.
        if (context.packageName != PACKAGE) return "package ${context.packageName}"
        // A release copy is never debuggable; a rebuilt one often is.
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) return "debuggable"
        if (signerFingerprints(context).isEmpty()) return "unsigned"
        return null
    }

    /** Fingerprints of the certificates this installed copy is signed with. */
    fun signerFingerprints(context: Context): Set<String> = try {
        fingerprints(context.packageManager.getPackageInfo(context.packageName, FLAGS))
    } catch (_: Exception) {
        emptySet()
    }

    /** Fingerprints of the certificates an APK archive is signed with; empty when unreadable. */
    fun archiveSignerFingerprints(context: Context, apk: File): Set<String> = try {
        fingerprints(context.packageManager.getPackageArchiveInfo(apk.path, FLAGS))
    } catch (_: Exception) {
        emptySet()
    }

    @Suppress("DEPRECATION")
    private val FLAGS =
        if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES

    @Suppress("DEPRECATION")
    private fun fingerprints(info: PackageInfo?): Set<String> {
        val signers: Array<Signature>? =
            (if (Build.VERSION.SDK_INT >= 28) info?.signingInfo?.apkContentsSigners else null) ?: info?.signatures
        return signers.orEmpty().map { sig ->
            MessageDigest.getInstance("SHA-256").digest(sig.toByteArray()).joinToString("") { "%02x".format(it) }
        }.toSet()
    }
}
