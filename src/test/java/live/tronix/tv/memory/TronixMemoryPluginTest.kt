/*
 * Drives the TronixMemory plugin through the bridge on a Robolectric device with a few installed
 * apps, a home app, a settings app and an activity manager shadow whose available memory rises
 * when an app is stopped. The tests check how apps are listed with and without usage access, what
 * memory figures and abilities are reported, how closing apps measures the memory it freed, app by
 * app and for the rest together, how clearing the cache spares downloaded updates, and which
 * settings screens open. The closing tests lower SDK_INT to 33, and it is restored after every
 * test.
 */
package live.tronix.tv.memory

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.storage.StorageManager
import android.provider.Settings
import com.getcapacitor.JSObject
import live.tronix.tv.MainActivity
import live.tronix.tv.host.Device
import live.tronix.tv.host.WebApp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TronixMemoryPluginTest.FreeingActivityManager::class])
class TronixMemoryPluginTest {
    /** The host's device: an app asked to stop gives back the memory set for it in [frees]. */
    @Implements(ActivityManager::class)
    class FreeingActivityManager : ShadowActivityManager() {
        /**
         * Records each stop, then sets a new memory reading: the last available figure plus the
         * bytes listed for that app in frees, or plus 0 for an app that is not listed.
         */
        @Implementation
        override fun killBackgroundProcesses(packageName: String) {
            killed += packageName
            setMemoryInfo(reading(avail + (frees[packageName] ?: 0L)))
        }

        /**
         * The state is static, so the tests and the shadow share it. setUp clears killed and frees
         * before each test.
         */
        companion object {
            val killed = mutableListOf<String>()
            val frees = HashMap<String, Long>()
            var avail = 0L
            /**
             * reading also stores its figure in avail, so each later stop builds on the latest
             * reading. Total memory stays at 4,000,000,000.
             */
            fun reading(availMem: Long) = ActivityManager.MemoryInfo().apply {
                avail = availMem; this.availMem = availMem; totalMem = 4_000_000_000L
            }
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val pm = shadowOf(app.packageManager)
    private lateinit var web: WebApp
    private val sdk = Build.VERSION.SDK_INT

    /**
     * Installs a package with a label and a blue icon, and registers its main activity for MAIN
     * with the given category, which is the launcher by default.
     */
    private fun install(pkg: String, label: String, category: String = Intent.CATEGORY_LAUNCHER) {
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        pm.setApplicationIcon(pkg, ColorDrawable(Color.BLUE))
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(category), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = info }
        })
    }

    /**
     * Makes the intent resolve to a settings activity, so a screen that depends on it counts as
     * available.
     */
    private fun resolvable(intent: Intent) = pm.addResolveInfoForIntent(intent, ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Settings" }
    })

    private fun call(method: String, data: JSObject = JSObject()) = web.call("TronixMemory", method, data)
    private fun ok(method: String, data: JSObject = JSObject()): JSONObject =
        call(method, data).also { assertTrue(it.data.toString(), it.ok) }.data
    /**
     * The labels of the listed apps, in list order.
     */
    private fun labels(list: JSONObject) = (0 until list.getJSONArray("apps").length()).map { list.getJSONArray("apps").getJSONObject(it).getString("label") }

    @Before
    fun setUp() {
        FreeingActivityManager.killed.clear()
        FreeingActivityManager.frees.clear()
        // Available memory starts at 1,000,000,000, and this also resets the shadow's avail.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(FreeingActivityManager.reading(1_000_000_000L))
        Device.prepare()
        // As on a device, usage access is a special permission that the manifest alone does not grant.
        shadowOf(app).denyPermissions(android.Manifest.permission.PACKAGE_USAGE_STATS)
        // With the permission denied and the mode left at default, the plugin reports no usage
        // access. The usage test switches the mode to MODE_ALLOWED.
        usageMode(AppOpsManager.MODE_DEFAULT)
        // The label has padding and a line break, and the list shows it as beta player.
        install("com.beta", "  beta\n  player ")
        install("com.alpha", "Alpha")
        // An app for the leanback launcher, listed like the launcher apps.
        install("com.zed", "Zed TV", Intent.CATEGORY_LEANBACK_LAUNCHER)
        // This app, the settings app and the home app are installed too, and none of them appears
        // in listApps. com.tv.home is also made the HOME activity.
        install(app.packageName, "Tronix")
        install("com.android.settings", "Settings")
        install("com.tv.home", "Home")
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.tv.home"; name = "Home" }
        })
        web = WebApp(Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge)
    }

    private fun usageMode(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, mode)

    @After
    fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

    /** Closing other apps is offered below Android 14 only. */
    private fun belowAndroid14() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)

    @Test
    fun listAppsWithoutUsageAccessListsOtherAppsByLabel() {
        val list = ok("listApps")
        assertFalse(list.getBoolean("usage"))
        // Sorted by label regardless of case, with the beta label trimmed and its line break
        // turned into a single space.
        assertEquals(listOf("Alpha", "beta player", "Zed TV"), labels(list))
        val row = list.getJSONArray("apps").getJSONObject(0)
        assertEquals("com.alpha", row.getString("packageName"))
        assertFalse(row.getBoolean("likelyRunning"))
        assertFalse(row.has("lastUsed"))
        // The icon is sent as a PNG data URL.
        assertTrue(row.getString("icon").startsWith("data:image/png;base64,"))
    }

    @Test
    fun listAppsWithUsageAccessPutsRecentAppsFirst() {
        usageMode(AppOpsManager.MODE_ALLOWED)
        val usage = shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as android.app.usage.UsageStatsManager)
        val now = System.currentTimeMillis()
        fun event(pkg: String, type: Int, agoMs: Long) =
            usage.addEvent(EventBuilder.buildEvent().setPackage(pkg).setEventType(type).setTimeStamp(now - agoMs).build())
        // Zed was resumed 10 minutes ago, beta 3 h ago, and alpha 2 h ago with a foreground
        // service start just after. Home has the newest event but stays out of the list.
        event("com.zed", UsageEvents.Event.ACTIVITY_RESUMED, 10 * 60_000L)
        event("com.beta", UsageEvents.Event.ACTIVITY_RESUMED, 3 * 3_600_000L)
        event("com.alpha", UsageEvents.Event.ACTIVITY_RESUMED, 2 * 3_600_000L)
        event("com.alpha", UsageEvents.Event.FOREGROUND_SERVICE_START, 2 * 3_600_000L - 1)
        event("com.tv.home", UsageEvents.Event.ACTIVITY_RESUMED, 1_000L)

        val list = ok("listApps")
        assertTrue(list.getBoolean("usage"))
        // Most recent first: Zed TV, then Alpha, then beta player. Zed and Alpha count as likely
        // running, beta does not.
        assertEquals(listOf("Zed TV", "Alpha", "beta player"), labels(list))
        val running = (0 until 3).map { list.getJSONArray("apps").getJSONObject(it).getBoolean("likelyRunning") }
        assertEquals(listOf(true, true, false), running)
        // lastUsed is the time of the app's latest event, here 10 minutes before now.
        assertEquals(now - 10 * 60_000L, list.getJSONArray("apps").getJSONObject(0).getLong("lastUsed"))
    }

    @Test
    fun infoReadsMemoryAndWhatThisAndroidAllows() {
        val info = ok("info")
        assertEquals(1_000_000_000L, info.getLong("availMem"))
        assertEquals(4_000_000_000L, info.getLong("totalMem"))
        // At the run's own SDK level, supported is false. Usage reads unavailable until the usage
        // access screen resolves, and ask after that.
        assertFalse(info.getBoolean("supported"))
        assertEquals("unavailable", info.getString("usage"))
        resolvable(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
        assertEquals("ask", ok("info").getString("usage"))
    }

    @Test
    fun closingAppsIsRefusedFromAndroid14On() {
        // Without belowAndroid14, the run's own SDK level applies. At that level closing is
        // refused, with no app stopped and a rejected closeApp carrying UNSUPPORTED.
        val reply = ok("closeBackgroundApps")
        assertFalse(reply.getBoolean("supported"))
        assertEquals(0, reply.getInt("closed"))
        assertEquals("UNSUPPORTED", call("closeApp", JSObject().put("packageName", "com.alpha")).data.getString("code"))
        assertEquals(emptyList<String>(), FreeingActivityManager.killed)
    }

    @Test
    fun closeBackgroundAppsMeasuresEachOfTheFirstAppsAndTheRestTogether() {
        // Eleven other apps in all. Only alpha, beta, extra7, extra8 and zed free memory: 100, 30,
        // 5, 7 and 11 bytes.
        for (i in 1..8) install("com.extra$i", "Extra $i")
        listOf("com.alpha" to 100L, "com.beta" to 30L, "com.extra7" to 5L, "com.extra8" to 7L, "com.zed" to 11L)
            .forEach { (pkg, bytes) -> FreeingActivityManager.frees[pkg] = bytes }
        belowAndroid14()
        val reply = ok("closeBackgroundApps")
        // Apps are stopped in the list's label order: Alpha, beta player, Extra 1 to Extra 8, then
        // Zed TV.
        assertEquals(listOf("com.alpha", "com.beta") + (1..8).map { "com.extra$it" } + "com.zed", FreeingActivityManager.killed)
        assertEquals(11, reply.getInt("closed"))
        assertEquals(1_000_000_000L, reply.getJSONObject("before").getLong("availMem"))
        val freed = reply.getJSONArray("freed")
        // The first 8 stopped are each measured on their own: Alpha 100, beta 30, then 0 for Extra
        // 1 to Extra 6. The other 3 (Extra 7, Extra 8 and Zed) are measured together: 5 + 7 + 11 =
        // 23.
        assertEquals(8, freed.length())
        assertEquals("Alpha", freed.getJSONObject(0).getString("label"))
        assertEquals(100L, freed.getJSONObject(0).getLong("bytes"))
        assertEquals(30L, freed.getJSONObject(1).getLong("bytes"))
        assertEquals(0L, freed.getJSONObject(2).getLong("bytes"))
        assertEquals(3, reply.getInt("restClosed"))
        assertEquals(23L, reply.getLong("restBytes"))
        // After closing, available memory is 1,000,000,000 + 100 + 30 + 23 = 1,000,000,153.
        assertEquals(1_000_000_153L, reply.getJSONObject("after").getLong("availMem"))
    }

    @Test
    fun closeAppClosesOnlyAnAppTheListShows() {
        belowAndroid14()
        FreeingActivityManager.frees["com.beta"] = 42L
        // This app, the home app, the settings app and an unknown package are not on the list, so
        // each is refused, as is a call with no packageName at all.
        for (pkg in listOf(app.packageName, "com.tv.home", "com.android.settings", "com.unknown")) {
            assertEquals(pkg, "NOT_LISTED", call("closeApp", JSObject().put("packageName", pkg)).data.getString("code"))
        }
        assertEquals("NOT_LISTED", call("closeApp").data.getString("code"))
        val reply = ok("closeApp", JSObject().put("packageName", "com.beta"))
        assertTrue(reply.getBoolean("closed"))
        // bytes is the rise in available memory: the 42 set for beta in frees.
        assertEquals(42L, reply.getLong("bytes"))
        assertEquals(listOf("com.beta"), FreeingActivityManager.killed)
    }

    @Test
    fun clearCacheReportsWhatItFreedAndKeepsDownloadedUpdates() {
        File(app.cacheDir, "images").mkdirs()
        File(app.cacheDir, "images/a.bin").writeBytes(ByteArray(1500))
        File(app.cacheDir, "b.tmp").writeBytes(ByteArray(500))
        File(app.cacheDir, "updates").mkdirs()
        File(app.cacheDir, "updates/tronix-40.apk").writeBytes(ByteArray(300))
        // 1500 + 500 = 2000 bytes are freed. The 300-byte apk under updates is kept and not
        // counted.
        assertEquals(2000L, ok("clearCache").getLong("freedBytes"))
        assertFalse(File(app.cacheDir, "images").exists())
        assertTrue(File(app.cacheDir, "updates/tronix-40.apk").exists())
    }

    @Test
    fun settingsScreensOpenWhereTheyResolve() {
        // Each settings screen opens only once its intent resolves. Until then, opened is false.
        assertFalse(ok("openUsageAccess").getBoolean("opened"))
        resolvable(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
        assertTrue(ok("openUsageAccess").getBoolean("opened"))
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // App settings open only for an app the list shows, and the intent carries a package: URI.
        assertEquals("NOT_LISTED", call("openAppSettings", JSObject().put("packageName", "com.tv.home")).data.getString("code"))
        assertTrue(ok("openAppSettings", JSObject().put("packageName", "com.zed")).getBoolean("opened"))
        assertEquals("package:com.zed", shadowOf(app).nextStartedActivity.data.toString())

        assertFalse(ok("openStorageSettings").getBoolean("opened"))
        resolvable(Intent(StorageManager.ACTION_MANAGE_STORAGE))
        assertTrue(ok("openStorageSettings").getBoolean("opened"))
        assertEquals(StorageManager.ACTION_MANAGE_STORAGE, shadowOf(app).nextStartedActivity.action)
    }
}
