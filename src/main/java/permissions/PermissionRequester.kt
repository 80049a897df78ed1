package permissions

import android.app.Activity
import androidx.core.app.ActivityCompat

/** Asks the user for runtime permissions. */
object PermissionRequester {
    @JvmStatic
    fun request(activity: Activity, permissions: Array<String>, requestCode: Int) =
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
}
