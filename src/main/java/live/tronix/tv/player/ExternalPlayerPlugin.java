/*
 * Capacitor plugin that lets the web layer find and launch external video players and open links,
 * app-store pages and trailers through Android VIEW or SEARCH intents. listPlayers asks the
 * package manager which apps answer an http or https video intent, drops this app, known browsers
 * and downloaders, and returns labels and PNG icons. play starts one chosen package with a stream
 * address and resume position, and the player's answer comes back through playResult, which
 * reports position, duration and whether playback finished. The other open methods check their
 * input, build one or more candidate addresses or intents, and start them on the UI thread, taking
 * the first that launches. Every path resolves with an "opened" flag, rejects with BAD_REQUEST on
 * bad input, and resolves opened false when no activity is attached.
 */
package live.tronix.tv.player;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import live.tronix.tv.compat.BoxInfo;

import externalplayer.LinkPolicy;
import externalplayer.TrailerAttempt;
import externalplayer.TrailerPatterns;

import store.StoreCheck;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONArray;

/**
 * The web layer reaches these methods under the plugin name ExternalPlayer.
 */
@CapacitorPlugin(name = "ExternalPlayer")
public final class ExternalPlayerPlugin extends Plugin {

    /**
     * Every log line written under this tag carries only an exception's class name, never its
     * message or any address.
     */
    private static final String TAG = "ExternalPlayer";

    // Players whose intents and results get special handling.
    private static final String VLC = "org.videolan.vlc";
    /**
     * Compared against the requested package name in play and playResult, where it selects the
     * extras sent and the completion rule.
     */
    private static final String MPV = "is.xyz.mpv";

    /**
     * Every icon is drawn into a square of this many pixels, whatever the drawable's own size, so
     * all icons come out the same size.
     */
    private static final int ICON_PX = 96;

    // Browsers and downloaders that answer web video intents but are not players.
    private static final Set<String> NOT_PLAYERS = SetsKt.setOf(new String[]{
            "com.amazon.cloud9",
            "com.android.chrome", "com.chrome.beta", "com.chrome.dev",
            "org.mozilla.firefox", "org.mozilla.tv.firefox", "org.mozilla.focus",
            "com.microsoft.emmx",
            "com.brave.browser",
            "com.opera.browser", "com.opera.mini.native",
            "com.sec.android.app.sbrowser",
            "com.duckduckgo.mobile.android",
            "com.esaba.downloader",
            "com.android.browser"
    });

    // Package-name prefixes that are never players.
    private static final List<String> NOT_PLAYER_PREFIXES =
            CollectionsKt.listOf("com.amazon.dummy.");

    // Shape of an Android package name.
    private static final Regex PACKAGE = new Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+$");

    /** The app's icon as a PNG data URI, or null when it has none or it cannot be drawn. */
    private String iconOf(ResolveInfo info) {
        // Catching Throwable means any failure while loading or drawing the icon gives null, and
        // listPlayers then leaves the icon key out.
        try {
            Drawable drawable;
            ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo != null) {
                ApplicationInfo applicationInfo = activityInfo.applicationInfo;
                if (applicationInfo != null) {
                    drawable = applicationInfo.loadIcon(getContext().getPackageManager());
                } else {
                    drawable = null;
                }
            } else {
                drawable = null;
            }
            if (drawable != null) {
                Bitmap bitmap = Bitmap.createBitmap(ICON_PX, ICON_PX, Bitmap.Config.ARGB_8888);
                // The bounds must be set before draw, or the drawable paints at its own intrinsic
                // bounds rather than filling the bitmap.
                drawable.setBounds(0, 0, ICON_PX, ICON_PX);
                drawable.draw(new Canvas(bitmap));
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                // The pixels are already compressed into the stream, so the bitmap's memory can be
                // released before encoding.
                bitmap.recycle();
                // A data URI lets the web layer use the icon directly as an image source, with no
                // separate file.
                return "data:image/png;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
            }
            return null;
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Gives a value only when the bundle exists, holds the key, and the value is a Number. Integer
     * and Long extras both widen to long, so Integer 5000 becomes 5000L. A Double 1.9 truncates to
     * 1. Strings and other types give null, the same as a missing key.
     */
    private Long msOf(Bundle bundle, String key) {
        Number number;
        if (bundle != null && bundle.containsKey(key)) {
            Object value = bundle.get(key);
            if (value instanceof Number) {
                number = (Number) value;
            } else {
                number = null;
            }
            if (number != null) {
                return Long.valueOf(number.longValue());
            }
            return null;
        }
        return null;
    }

    /**
     * With no activity attached the call resolves at once with opened false. Otherwise the call is
     * resolved later inside runOpenFirst on the UI thread.
     */
    private void openFirst(final PluginCall call, final List<String> uris) {
        final Activity activity = getActivity();
        if (activity == null) {
            JSObject result = new JSObject();
            result.put("opened", false);
            call.resolve(result);
        } else {
            activity.runOnUiThread(() -> runOpenFirst(uris, activity, call));
        }
    }

    /**
     * The BROWSABLE category limits the match to activities that accept links from a browser. Any
     * failure resolves opened false; this path never rejects.
     */
    private static void runOpenLink(Activity activity, String uri, PluginCall call) {
        boolean opened;
        try {
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(uri)).addCategory("android.intent.category.BROWSABLE"));
            opened = true;
        } catch (ActivityNotFoundException unused) {
            opened = false;
        } catch (SecurityException unused2) {
            opened = false;
        } catch (Exception t) {
            Log.w(TAG, "link open failed: " + t.getClass().getSimpleName());
            opened = false;
        }
        JSObject result = new JSObject();
        result.put("opened", opened);
        call.resolve(result);
    }

    /** Opens the first address some app accepts. */
    private static void runOpenFirst(List<String> uris, Activity activity, PluginCall call) {
        Iterator<String> it = uris.iterator();
        boolean opened = false;
        while (true) {
            if (it.hasNext()) {
                String uri = it.next();
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    opened = true;
                    break;
                } catch (ActivityNotFoundException unused) {
                } catch (Exception t) {
                    Log.w(TAG, "open failed: " + t.getClass().getSimpleName());
                }
            } else {
                break;
            }
        }
        JSObject result = new JSObject();
        result.put("opened", opened);
        call.resolve(result);
    }

    /** Tries each trailer intent in order until one starts. */
    private static void runOpenTrailer(List<TrailerAttempt> attempts, Activity activity, final ExternalPlayerPlugin plugin, PluginCall call) {
        Iterator<TrailerAttempt> iter = attempts.iterator();
        boolean opened = false;
        while (true) {
            if (iter.hasNext()) {
                TrailerAttempt attempt = iter.next();
                try {
                    activity.startActivity(plugin.trailerIntent(attempt));
                    opened = true;
                    break;
                } catch (ActivityNotFoundException unused) {
                } catch (SecurityException unused2) {
                } catch (Exception t) {
                    Log.w(TAG, "trailer open failed: " + t.getClass().getSimpleName());
                }
            } else {
                break;
            }
        }
        JSObject result = new JSObject();
        result.put("opened", opened);
        call.resolve(result);
    }

    /**
     * Capacitor calls this with the saved call when the player activity returns. The name must
     * match the string passed to startActivityForResult in play. opened is always true here
     * because the player did start, and resultCode is passed through unchanged.
     */
    @ActivityCallback
    private void playResult(PluginCall call, ActivityResult result) {
        if (call != null) {
            JSObject reply = new JSObject();
            reply.put("opened", true);
            reply.put("resultCode", result.getResultCode());
            try {
                Intent data = result.getData();
                Bundle extras = null;
                if (data != null) {
                    extras = data.getExtras();
                }
                // Each value prefers the extra_ key and falls back to the plain key. Both extras
                // can be null when the player returned no data.
                Long extraPosition = msOf(extras, "extra_position");
                if (extraPosition == null) {
                    extraPosition = msOf(extras, "position");
                }
                Long extraDuration = msOf(extras, "extra_duration");
                if (extraDuration == null) {
                    extraDuration = msOf(extras, "duration");
                }
                // A negative position is dropped while zero is kept, but duration must be strictly
                // positive. For example, extra_position -1 with duration 0 adds neither field.
                if (extraPosition != null && extraPosition.longValue() >= 0) {
                    reply.put("positionMs", extraPosition.longValue());
                }
                if (extraDuration != null && extraDuration.longValue() > 0) {
                    reply.put("durationMs", extraDuration.longValue());
                }
                // packageName is still on the saved call, because play removed only url from its
                // data.
                String packageName = call.getString("packageName", null);
                if (packageName == null) {
                    packageName = "";
                }
                // Playback counts as finished when the end_by extra matches playback_completion.
                // For the mpv package it also counts as finished when the result code is -1 and no
                // position was found under either key.
                if (Intrinsics.areEqual(data != null ? data.getStringExtra("end_by") : null, "playback_completion")) {
                    reply.put("finished", true);
                } else if (!StringsKt.startsWith(packageName, MPV, false) || result.getResultCode() != Activity.RESULT_OK || extraPosition != null) {
                } else {
                    // mpv returned OK without reporting a position.
                    reply.put("finished", true);
                }
            } catch (Exception t) {
                // A failure while reading the result is logged, and the call still resolves with
                // opened and resultCode plus any fields already added.
                Log.w(TAG, "player result unreadable: " + t.getClass().getSimpleName());
            }
            call.resolve(reply);
        }
    }

    /**
     * When both package and class are set, the intent targets that exact component. With only a
     * package it is limited to that app. With neither, or with a class but no package, it gets the
     * BROWSABLE category and any matching app may take it. data and the query extra are each added
     * only when present.
     */
    private Intent trailerIntent(TrailerAttempt attempt) {
        Intent intent = new Intent(attempt.actionName);
        String data = attempt.data;
        if (data != null) {
            intent.setData(Uri.parse(data));
        }
        String query = attempt.query;
        if (query != null) {
            intent.putExtra("query", query);
        }
        String className = attempt.className;
        String packageName = attempt.packageName;
        if (packageName != null && className != null) {
            intent.setClassName(packageName, className);
        } else {
            if (packageName != null) {
                intent.setPackage(packageName);
            } else {
                intent.addCategory("android.intent.category.BROWSABLE");
            }
        }
        return intent;
    }

    /**
     * The store name is added first, so it is returned even when the player query fails.
     */
    @PluginMethod
    public void listPlayers(PluginCall call) {
        JSObject result = new JSObject();
        Context context = getContext();
        result.put("store", StoreCheck.storeName(context));
        try {
            PackageManager packageManager = getContext().getPackageManager();
            String ownPackage = getContext().getPackageName();
            LinkedHashMap<String, ResolveInfo> found = new LinkedHashMap<>();
            String[] schemes = {"http", "https"};
            // The probe host uses the .invalid domain and is only used for intent matching; it is
            // never contacted. The http probe runs before the https probe, so http results come
            // first in the insertion-ordered map.
            for (int i = 0; i < 2; i++) {
                String scheme = schemes[i];
                Intent intent = new Intent("android.intent.action.VIEW")
                        .setDataAndType(Uri.parse(scheme + "://player.invalid/live.ts"), "video/*");
                List<ResolveInfo> list;
                // From API 33 the long-flag overload of queryIntentActivities is used; older
                // releases take the int overload with the same flag value.
                if (Build.VERSION.SDK_INT >= 33) {
                    list = packageManager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY));
                } else {
                    list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                }
                candidates:
                for (ResolveInfo info : list) {
                    ActivityInfo activityInfo = info.activityInfo;
                    String packageName;
                    if (activityInfo != null) {
                        packageName = activityInfo.packageName;
                    } else {
                        packageName = null;
                    }
                    // Skips entries with no package, this app itself, and the exact-name deny
                    // list.
                    if (packageName == null || packageName.equals(ownPackage) || NOT_PLAYERS.contains(packageName)) {
                        continue;
                    }
                    for (String prefix : NOT_PLAYER_PREFIXES) {
                        if (StringsKt.startsWith(packageName, prefix, false)) {
                            // The labelled continue leaves the prefix loop and moves straight to
                            // the next candidate.
                            continue candidates;
                        }
                    }
                    // The first match for a package wins.
                    if (found.containsKey(packageName)) {
                        // A package that answers both probes, or has several activities, is listed
                        // once, keeping its first match and position.
                        continue;
                    }
                    found.put(packageName, info);
                }
            }
            JSONArray players = new JSArray();
            for (Map.Entry<String, ResolveInfo> entry : found.entrySet()) {
                String key = entry.getKey();
                ResolveInfo value = entry.getValue();
                ActivityInfo activityInfo = value.activityInfo;
                ApplicationInfo applicationInfo;
                if (activityInfo != null) {
                    applicationInfo = activityInfo.applicationInfo;
                } else {
                    applicationInfo = null;
                }
                String label;
                if (applicationInfo != null) {
                    // A failure while loading the label leaves it null, which falls back to the
                    // package name.
                    try {
                        CharSequence sequence = applicationInfo.loadLabel(packageManager);
                        if (sequence != null) {
                            label = sequence.toString();
                        } else {
                            label = null;
                        }
                    } catch (Exception e) {
                        label = null;
                    }
                } else {
                    label = null;
                }
                JSObject player = new JSObject();
                // packageName always holds the real package, even when key is then overwritten
                // with the label.
                player.put("packageName", key);
                // Without a usable label the package name is shown.
                if (label != null && !StringsKt.isBlank(label)) {
                    key = label;
                }
                player.put("label", key);
                String icon = iconOf(value);
                if (icon != null) {
                    player.put("icon", icon);
                }
                players.put(player);
            }
            result.put("players", players);
        } catch (Exception e) {
            // On any failure the players list is replaced with an empty array and the call still
            // resolves, never rejects.
            Log.w(TAG, "listPlayers failed: " + e.getClass().getSimpleName());
            result.put("players", new JSArray());
        }
        call.resolve(result);
    }

    @PluginMethod
    public void openLink(PluginCall call) {
        String url = call.getString("url", null);
        String link;
        if (url != null) {
            link = StringsKt.trim((CharSequence) url).toString();
            if (link.length() >= 12 && link.length() <= 2000) {
                // Lower-case the scheme.
                if (StringsKt.regionMatches(link, 0, "https://", 0, 8, true)) {
                    link = "https://" + link.substring(8);
                }
                // A link passes only when LinkPolicy.BLOCKED does not flag it and
                // LinkPolicy.WEB_URL accepts it.
                if (LinkPolicy.BLOCKED.containsMatchIn(link) || !LinkPolicy.WEB_URL.matches(link)) {
                    link = null;
                }
            } else {
                link = null;
            }
        } else {
            link = null;
        }
        if (link == null) {
            call.reject("Not a web page", "BAD_REQUEST");
            return;
        }
        final Activity activity = getActivity();
        if (activity == null) {
            JSObject result = new JSObject();
            result.put("opened", false);
            call.resolve(result);
            return;
        }
        // The lambda needs an effectively final copy of the checked link.
        final String target = link;
        activity.runOnUiThread(() -> runOpenLink(activity, target, call));
    }

    @PluginMethod
    public void openPage(PluginCall call) {
        String url = call.getString("url", null);
        if (url != null && !StringsKt.isBlank(url) && Intrinsics.areEqual(Uri.parse(url).normalizeScheme().getScheme(), "https")) {
            openFirst(call, CollectionsKt.listOf(url));
            return;
        }
        call.reject("Not a web page", "BAD_REQUEST");
    }

    @PluginMethod
    public void openStore(PluginCall call) {
        String packageName = call.getString("packageName", null);
        // The package name is checked against PACKAGE before being joined into addresses, so it
        // cannot add query parameters or path parts.
        if (packageName != null && !StringsKt.isBlank(packageName) && PACKAGE.matches(packageName)) {
            Context context = getContext();
            // When the store name is "amazon" the amzn: address is tried before the Amazon web
            // page; otherwise market: is tried before the Play web page.
            openFirst(call,
                    Intrinsics.areEqual(StoreCheck.storeName(context), "amazon")
                    ? CollectionsKt.listOf(new String[]{"amzn://apps/android?p=" + packageName,
                    "https://www.amazon.com/gp/mas/dl/android?p=" + packageName})
                    : CollectionsKt.listOf(new String[]{"market://details?id=" + packageName,
                    "https://play.google.com/store/apps/details?id=" + packageName}));
            return;
        }
        call.reject("No app named", "BAD_REQUEST");
    }

    @PluginMethod
    public void openTrailer(PluginCall call) throws UnsupportedEncodingException {
        String videoIdArg = call.getString("videoId", null);
        String videoId = null;
        if (videoIdArg != null) {
            // A videoId that passes TrailerPatterns.VIDEO_ID wins, and any query is then ignored.
            String trimmed = StringsKt.trim((CharSequence) videoIdArg).toString();
            if (TrailerPatterns.VIDEO_ID.matches(trimmed)) {
                videoId = trimmed;
            }
        }
        String query;
        if (videoId == null) {
            String queryArg = call.getString("query", null);
            if (queryArg != null) {
                // Disallowed characters become spaces, then space runs are collapsed, then the
                // result is trimmed.
                String cleaned = TrailerPatterns.QUERY_DISALLOWED.replace(queryArg, " ");
                cleaned = TrailerPatterns.QUERY_SPACES.replace(cleaned, " ");
                query = StringsKt.trim((CharSequence) cleaned).toString();
            } else {
                query = null;
            }
            if (query == null) {
                query = "";
            }
            if (query.length() == 0) {
                query = null;
            } else if (query.length() > 120) {
                query = StringsKt.trim((CharSequence) query.substring(0, 120)).toString();
            }
        } else {
            query = null;
        }
        // This rejects when there is neither a valid id nor a non-empty cleaned query.
        if (videoId == null && query == null) {
            call.reject("No trailer named", "BAD_REQUEST");
            return;
        }
        final Activity activity = getActivity();
        if (activity == null) {
            JSObject result = new JSObject();
            result.put("opened", false);
            call.resolve(result);
            return;
        }
        Context context = getContext();
        boolean tv = BoxInfo.Companion.isTv(context);
        // On a TV the TV YouTube package is tried first; elsewhere the phone package is tried
        // first.
        List<String> youtubeApps = tv
                ? CollectionsKt.listOf(new String[]{"com.google.android.youtube.tv", "com.google.android.youtube"})
                : CollectionsKt.listOf(new String[]{"com.google.android.youtube", "com.google.android.youtube.tv"});
        final ArrayList<TrailerAttempt> attempts = new ArrayList<>();
        // Each app is tried with the vnd.youtube: address and then the web address. On a TV two
        // extra attempts target the Fire TV package. The last attempts have no package, so
        // trailerIntent makes them BROWSABLE and any app may take them.
        if (videoId != null) {
            String appUri = "vnd.youtube:" + videoId;
            String webUri = "https://www.youtube.com/watch?v=" + videoId;
            for (String app : youtubeApps) {
                attempts.add(new TrailerAttempt("android.intent.action.VIEW", appUri, app, null, null));
                attempts.add(new TrailerAttempt("android.intent.action.VIEW", webUri, app, null, null));
            }
            if (tv) {
                attempts.add(new TrailerAttempt("android.intent.action.VIEW", webUri, "com.amazon.firetv.youtube", null, null));
                attempts.add(new TrailerAttempt("android.intent.action.VIEW", webUri, "com.amazon.firetv.youtube", null, null));
            }
            attempts.add(new TrailerAttempt("android.intent.action.VIEW", appUri, null, null, null));
            attempts.add(new TrailerAttempt("android.intent.action.VIEW", webUri, null, null, null));
        } else {
            // URLEncoder makes the query safe as a URL parameter; UTF-8 is always supported, so
            // the declared exception does not occur in practice.
            String searchUri = "https://www.youtube.com/results?search_query=" + URLEncoder.encode(query, "UTF-8");
            for (String app : youtubeApps) {
                // SEARCH attempts carry the query as an extra and have no data address.
                attempts.add(new TrailerAttempt("android.intent.action.SEARCH", null, app, null, query));
                attempts.add(new TrailerAttempt("android.intent.action.VIEW", searchUri, app, null, null));
            }
            if (tv) {
                attempts.add(new TrailerAttempt("android.intent.action.VIEW", searchUri, "com.amazon.firetv.youtube", null, null));
                attempts.add(new TrailerAttempt("android.intent.action.VIEW", searchUri, "com.amazon.firetv.youtube", null, null));
            }
            attempts.add(new TrailerAttempt("android.intent.action.VIEW", searchUri, null, null, null));
        }
        // Attempts are tried in the order added, on the UI thread.
        activity.runOnUiThread(() -> runOpenTrailer(attempts, activity, this, call));
    }

    @PluginMethod
    public void play(PluginCall call) {
        String packageName = call.getString("packageName", null);
        String url = call.getString("url", null);
        // Both a package name matching PACKAGE and a non-empty url are required; otherwise the
        // call is rejected at the end.
        if (packageName != null && !StringsKt.isBlank(packageName) && PACKAGE.matches(packageName) && url != null && !StringsKt.isBlank(url)) {
            Uri uri = Uri.parse(url).normalizeScheme();
            if (!Intrinsics.areEqual(uri.getScheme(), "http") && !Intrinsics.areEqual(uri.getScheme(), "https")) {
                call.reject("Not a stream address", "BAD_REQUEST");
                return;
            }
            String title = call.getString("title", null);
            Double position = call.getDouble("positionMs");
            // A missing position means 0, fractions are truncated (1234.9 becomes 1234), and
            // negative values are clamped to 0.
            long positionMs = (long) (position == null ? 0.0 : position.doubleValue());
            if (positionMs < 0L) {
                positionMs = 0L;
            }
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(uri, "video/*");
            intent.setPackage(packageName);
            // The VLC branch URI-encodes the title, always sends from_start, and sends the
            // position as a long.
            if (StringsKt.startsWith(packageName, VLC, false)) {
                if (title != null && !StringsKt.isBlank(title)) {
                    intent.putExtra("title", Uri.encode(title));
                }
                intent.putExtra("from_start", positionMs <= 0L);
                if (positionMs > 0L) {
                    intent.putExtra("position", positionMs);
                }
            } else {
                if (title != null && !StringsKt.isBlank(title)) {
                    intent.putExtra("title", title);
                }
                if (positionMs > 0L) {
                    // Other players get the position as an int clamped at Integer.MAX_VALUE, so
                    // 3000000000 ms becomes 2147483647. They also get the return_result and
                    // secure_uri extras.
                    intent.putExtra("position", (int) (positionMs > Integer.MAX_VALUE ? Integer.MAX_VALUE : positionMs));
                }
                intent.putExtra("return_result", true);
                intent.putExtra("secure_uri", true);
            }
            // The call kept for the result no longer carries the stream address.
            call.getData().remove("url");
            try {
                // Capacitor saves the call and routes the player's answer to playResult by this
                // name, so the call resolves there and not here.
                startActivityForResult(call, intent, "playResult");
                return;
            } catch (ActivityNotFoundException e) {
                // A package that does not exist or exports no matching activity is reported as
                // NOT_INSTALLED; any other failure is logged and reported as FAILED.
                call.reject("That player is not on this device", "NOT_INSTALLED");
            } catch (Exception e) {
                Log.w(TAG, "play failed: " + e.getClass().getSimpleName());
                call.reject("The player could not be opened", "FAILED");
            }
            return;
        }
        call.reject("A player and a stream are needed", "BAD_REQUEST");
    }
}
