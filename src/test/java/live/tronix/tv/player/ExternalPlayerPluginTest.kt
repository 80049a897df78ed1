/*
 * Drives the ExternalPlayer plugin through WebApp against a Robolectric MainActivity, the way the
 * page would call it, and checks the intents it starts and the replies it gives. Packages, and the
 * intents they answer, are registered on the shadow package manager with answers. Each started
 * intent is read back in order from the activity's shadow. Until a test turns on checkActivities,
 * every intent the plugin starts is recorded as started, whether or not anything answers it.
 */
package live.tronix.tv.player

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.getcapacitor.JSObject
import live.tronix.tv.MainActivity
import live.tronix.tv.host.Device
import live.tronix.tv.host.WebApp
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class ExternalPlayerPluginTest {
    /**
     * The application's package manager shadow, used to install packages, register the intents
     * they answer and declare system features.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val pm = shadowOf(app.packageManager)
    private lateinit var activity: MainActivity
    private lateinit var web: WebApp

    @Before
    fun setUp() {
        Device.prepare()
        // setup() takes the activity through create, start and resume, so the Capacitor bridge is
        // in place before WebApp wraps it.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        web = WebApp(activity.bridge)
    }

    /**
     * Installs pkg with label as its non-localized label and registers one resolve entry for
     * intent pointing at the activity pkg.Main, so queries and starts for that intent find pkg.
     * The label defaults to the package name, and registering the same package under several
     * intents installs it again each time.
     */
    private fun answers(intent: Intent, pkg: String, label: String = pkg) {
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        pm.addResolveInfoForIntent(intent, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = info }
        })
    }

    /**
     * Registering a package under this video view intent is what lets listPlayers see it in the
     * test below; the host sits under the reserved .invalid domain.
     */
    private fun video(scheme: String) =
        Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("$scheme://player.invalid/live.ts"), "video/*")

    /**
     * Calls method on the ExternalPlayer plugin with every pair put into one JSObject; a later
     * pair with the same key replaces an earlier one.
     */
    private fun call(method: String, vararg data: Pair<String, Any>) =
        web.call("ExternalPlayer", method, JSObject().apply { data.forEach { (k, v) -> put(k, v) } })

    /**
     * Fails the test unless the call succeeded, using the reply data as the failure message, and
     * returns that data.
     */
    private fun ok(method: String, vararg data: Pair<String, Any>): JSONObject =
        call(method, *data).also { assertTrue(it.data.toString(), it.ok) }.data

    /**
     * Fails unless the call was refused, and returns the refusal's code string, such as
     * BAD_REQUEST.
     */
    private fun rejected(method: String, vararg data: Pair<String, Any>) =
        call(method, *data).also { assertFalse(it.ok) }.data.getString("code")

    /**
     * Takes the next started activity from the shadow queue, so each read consumes one start, and
     * a test that starts two intents reads them in order.
     */
    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun listPlayersListsVideoAppsButNotBrowsersOrThisApp() {
        // This package is registered for both http and https but must come back only once; the
        // browser package and this app's own package must be left out.
        answers(video("http"), "org.videolan.vlc", "VLC")
        answers(video("http"), "com.android.chrome", "Chrome")
        answers(video("http"), "com.amazon.dummy.player")
        answers(video("http"), app.packageName)
        // A blank label falls back to the package name in the reply, as the second player's
        // expected label shows.
        answers(video("https"), "is.xyz.mpv", " ")
        answers(video("https"), "org.videolan.vlc", "VLC")
        // An enabled store package is installed here, and the store field in the reply depends on
        // it.
        pm.installPackage(PackageInfo().apply {
            packageName = "com.android.vending"; applicationInfo = ApplicationInfo().apply { packageName = "com.android.vending"; enabled = true }
        })
        val reply = ok("listPlayers")
        assertEquals("google", reply.getString("store"))
        val players = reply.getJSONArray("players")
        assertEquals(2, players.length())
        assertEquals("VLC", players.getJSONObject(0).getString("label"))
        assertEquals("is.xyz.mpv", players.getJSONObject(1).getString("label"))
        // Icons come back as PNG data URLs that the page can use directly as an image source.
        assertTrue(players.getJSONObject(0).getString("icon").startsWith("data:image/png;base64,"))
    }

    @Test
    fun playHandsTheStreamToThePlayerAndReadsItsResult() {
        // A kept call: start returns an id, and its answer comes once the player hands back a
        // result. The upper-case scheme is lower-cased, and 1500.9 ms is cut to the int 1500 for
        // this player's position extra.
        web.start("ExternalPlayer", "play", JSObject().put("packageName", "is.xyz.mpv")
            .put("url", "HTTPS://tv.example/live.m3u8").put("title", "News").put("positionMs", 1500.9))
        val mpv = shadowOf(activity).nextStartedActivityForResult
        assertEquals("is.xyz.mpv", mpv.intent.`package`)
        assertEquals("https://tv.example/live.m3u8", mpv.intent.dataString)
        assertEquals(1500, mpv.intent.getIntExtra("position", 0))
        assertTrue(mpv.intent.getBooleanExtra("return_result", false))
        // A plain OK result with no extras counts as finished, and carries no position.
        shadowOf(activity).receiveResult(mpv.intent, Activity.RESULT_OK, Intent())
        val finished = web.answers.last().data
        assertTrue(finished.getBoolean("finished"))
        assertFalse(finished.has("positionMs"))

        // For this player the title is percent-encoded, so A & B becomes A%20%26%20B, and the
        // position goes out as a long: 5,400,000 ms, which is 90 minutes.
        val id = web.start("ExternalPlayer", "play", JSObject().put("packageName", "org.videolan.vlc")
            .put("url", "http://tv.example/film.mp4").put("title", "A & B").put("positionMs", 5_400_000.0))
        val vlc = shadowOf(activity).nextStartedActivityForResult
        assertEquals("A%20%26%20B", vlc.intent.getStringExtra("title"))
        assertEquals(5_400_000L, vlc.intent.getLongExtra("position", 0))
        assertFalse(vlc.intent.getBooleanExtra("from_start", true))
        // This player returns its position as an int extra and its duration as a long. Both reach
        // the page as positionMs and durationMs, and finished is left out.
        shadowOf(activity).receiveResult(vlc.intent, Activity.RESULT_OK,
            Intent().putExtra("extra_position", 5000).putExtra("extra_duration", 9000L))
        val result = web.waitFor(id).data
        assertEquals(5000L, result.getLong("positionMs"))
        assertEquals(9000L, result.getLong("durationMs"))
        assertFalse(result.has("finished"))

        // Only http and https addresses and well-formed package names are accepted.
        assertEquals("BAD_REQUEST", rejected("play", "packageName" to "is.xyz.mpv", "url" to "ftp://tv.example/a"))
        assertEquals("BAD_REQUEST", rejected("play", "packageName" to "not a package", "url" to "https://tv.example/a"))
        // From here on, an intent that nothing answers fails to start, and the plugin reports this
        // as NOT_INSTALLED; the earlier starts worked only because nothing was checked.
        shadowOf(app).checkActivities(true)
        assertEquals("NOT_INSTALLED", rejected("play", "packageName" to "com.missing.player", "url" to "https://tv.example/a"))
    }

    @Test
    fun openLinkOpensOnlyPlainHttpsPages() {
        // The surrounding spaces are trimmed and the scheme is lower-cased, while the path and
        // query pass through unchanged.
        assertTrue(ok("openLink", "url" to "  HTTPS://tronix.example/help?x=1 ").getBoolean("opened"))
        val intent = started()
        assertEquals("https://tronix.example/help?x=1", intent.dataString)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        // Each bad address is used as the assertion message, so a failure names the one that got
        // through. The list covers plain http, another scheme, a space in the path, user info, a
        // host without a dot and a quote.
        for (bad in listOf("http://tronix.example/help", "javascript:alert(1)//x", "https://a.b", "https://tronix.example/a b",
            "https://user@tronix.example/", "https://tronix/help", "https://tronix.example/\"x")) {
            assertEquals(bad, "BAD_REQUEST", rejected("openLink", "url" to bad))
        }
    }

    @Test
    fun openPageAndOpenStoreOpenTheFirstAddressThatWorks() {
        // openPage follows the same https-only rule as openLink.
        assertTrue(ok("openPage", "url" to "https://tronix.example/").getBoolean("opened"))
        assertEquals("https://tronix.example/", started().dataString)
        assertEquals("BAD_REQUEST", rejected("openPage", "url" to "http://tronix.example/"))

        // The store is asked first through the market scheme, which is recorded without any
        // resolve check at this point.
        assertTrue(ok("openStore", "packageName" to "org.videolan.vlc").getBoolean("opened"))
        assertEquals("market://details?id=org.videolan.vlc", started().dataString)
        assertEquals("BAD_REQUEST", rejected("openStore", "packageName" to "vlc&x=1"))
        // Once the manufacturer is changed and unanswered intents fail, nothing answers the market
        // link. The plugin then opens the store's web address, which the package registered below
        // answers.
        ShadowBuild.setManufacturer("Amazon")
        shadowOf(app).checkActivities(true)
        answers(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=org.videolan.vlc"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), "com.amazon.cloud9")
        assertTrue(ok("openStore", "packageName" to "org.videolan.vlc").getBoolean("opened"))
        assertEquals("https://www.amazon.com/gp/mas/dl/android?p=org.videolan.vlc", started().dataString)
    }

    @Test
    fun openTrailerTriesTheYouTubeAppsInTheDevicesOrder() {
        // The id is trimmed. On a device without the leanback feature, the phone app package is
        // addressed with a vnd.youtube link.
        assertTrue(ok("openTrailer", "videoId" to " dQw4w9WgXcQ ").getBoolean("opened"))
        started().let {
            assertEquals("com.google.android.youtube", it.`package`)
            assertEquals("vnd.youtube:dQw4w9WgXcQ", it.dataString)
        }
        // Declaring the leanback feature switches to the TV app package, and a valid id is used in
        // preference to any query.
        pm.setSystemFeature("android.software.leanback", true)
        ok("openTrailer", "videoId" to "dQw4w9WgXcQ", "query" to "ignored")
        assertEquals("com.google.android.youtube.tv", started().`package`)
        // An id the plugin does not accept falls back to a search. In " Dune: Part <Two>!! " the
        // angle brackets become word breaks and the ends are trimmed, giving "Dune: Part Two !!".
        ok("openTrailer", "videoId" to "short", "query" to " Dune: Part <Two>!! ")
        started().let {
            assertEquals(Intent.ACTION_SEARCH, it.action)
            assertEquals("com.google.android.youtube.tv", it.`package`)
            assertEquals("Dune: Part Two !!", it.getStringExtra("query"))
        }
        // With checks on and only a browser answering the web results page, a request that has
        // only a query ends on that page.
        shadowOf(app).checkActivities(true)
        val web = "https://www.youtube.com/results?search_query=Dune"
        answers(Intent(Intent.ACTION_VIEW, Uri.parse(web)).addCategory(Intent.CATEGORY_BROWSABLE), "com.android.browser")
        assertTrue(ok("openTrailer", "query" to "Dune").getBoolean("opened"))
        assertEquals(web, started().dataString)
        // A query made only of angle brackets and spaces cleans down to nothing and is refused.
        assertEquals("BAD_REQUEST", rejected("openTrailer", "query" to " <> "))
    }
}
