package permission

import android.app.Activity
import permissions.PermissionRequester

/** The recorder's name for the runtime permission request; the request itself is PermissionRequester's. */
object PermissionCompat {
    @JvmStatic
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) =
        PermissionRequester.request(activity, permissions, requestCode)
}
