package store

import android.content.Context
import live.tronix.tv.compat.BoxInfo

/** Which app store this box has. */
object StoreCheck {
    /** "amazon" on a Fire TV or where the Amazon Appstore is installed, "google" with Google Play, else null. */
    @JvmStatic
    fun storeName(context: Context): String? = when {
        BoxInfo.read(context).isFireTv || installed(context, "com.amazon.venezia") -> "amazon"
        BoxInfo.hasPlayStore(context) -> "google"
        else -> null
    }

    private fun installed(context: Context, packageName: String): Boolean =
        runCatching { context.packageManager.getApplicationInfo(packageName, 0) }.isSuccess
}
