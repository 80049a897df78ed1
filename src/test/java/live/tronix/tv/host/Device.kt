package live.tronix.tv.host

import android.content.pm.PackageInfo
import android.content.pm.Signature
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The host's part of a device that Robolectric lacks: a system WebView provider of the given
 * major version and, as the package installer leaves on a real device, the signing certificate
 * of the installed copy (a test-made one), and the keystore provider (the stand-in in stubs/).
 * Computer discovery is set to look at 127.0.0.1 alone.
 */
object Device {
    /** DER bytes of a test-made certificate; only its fingerprint matters here. */
    val CERTIFICATE: ByteArray = "tronix-test-certificate".toByteArray()

    fun prepare(webViewMajor: Int = 120, signed: Boolean = true) {
        AndroidKeyStoreStandIn.install()
        // Computer discovery looks at this machine only.
        RuntimeEnvironment.getApplication().getSharedPreferences("tronix_netfolder", 0).edit()
            .putString("findHosts", "127.0.0.1").commit()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "$webViewMajor.0.6099.43"
        })
        if (signed) {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
                .signatures = arrayOf(Signature(CERTIFICATE))
        }
    }
}
