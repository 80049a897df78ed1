/*
 * Serves JavaScript calls for list downloads and XMLTV guide data, doing the slow work on
 * background threads and answering with file paths, counts and error codes. Each plugin method
 * reads, checks and clamps its arguments on the calling thread, then passes the work either to a
 * cached pool (list downloads, guide fetches, row and meta reads) or to one low-priority guide
 * thread (panel guide loads and guide deletes), so those two kinds of job run one at a time in the
 * order they were sent. Worker methods settle the call once, by resolve or reject, and only log if
 * that settling itself throws. Downloaded files sit in a cache directory that is swept of old
 * entries on load and before each fetch. Guide data goes to a GuideStore database that is opened
 * on first use and closed by handleOnDestroy after both pools are shut down.
 */
package live.tronix.tv.lists;

import refs.PanelCollector;

import results.PanelResult;

import tasks.Task;

import guide.GuideFetcher;
import guide.GuideRow;
import guide.GuideResult;
import guide.GuideStore;
import guide.GuideSummary;
import guide.PanelGuideCallback;
import guide.ListResult;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.StatFs;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipException;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;

/**
 * The plugin name is how the JavaScript side reaches the methods marked with PluginMethod below.
 */
@CapacitorPlugin(name = "TronixLists")
public final class TronixListsPlugin extends Plugin {
    private final String tag = "Tronix-Lists";
    /**
     * Cached pool that adds threads as calls overlap; used by fetch, fetchGuide, guideRows and
     * guideMeta.
     */
    private final ExecutorService pool;
    /**
     * Single-thread executor, so a panel guide load and a dropGuide never run at the same time and
     * run in the order they were sent.
     */
    private final ExecutorService guidePool;
    /**
     * Null until guideStore() first opens the database; volatile so the unlocked first read in
     * guideStore() sees an instance that is fully built.
     */
    private volatile GuideStore store;

    /**
     * The list cache folder, the guide scratch folder, the size from which a list download is
     * logged, the most ids guideRows reads and the age at which a list file is stale.
     */
    @Deprecated
    public static final long BIG_BYTES = 1048576L;
    @Deprecated
    public static final String DIR = "xtream-lists";
    @Deprecated
    public static final String GUIDE_WORK_DIR = "xmltv-work";
    @Deprecated
    public static final int MAX_ROW_IDS = 120;
    @Deprecated
    public static final long STALE_MS = 600_000L;

    /**
     * Maps error codes from guideCode to caller-facing messages; codes missing here, such as
     * http_503 or error, get a fallback message in runGuide and runPanelGuide.
     */
    private static final Map<String, String> GUIDE_MESSAGES;

    public TronixListsPlugin() {
        this.pool = Executors.newCachedThreadPool();
        // Guide threads come from newGuideThread, which names them and lowers their priority
        // before running any work.
        this.guidePool = Executors.newSingleThreadExecutor(runnable -> newGuideThread(runnable));
    }

    /**
     * Does not create the directory; when it is missing, listFiles returns null, and every sweep
     * checks for that.
     */
    private final File dir() {
        return new File(getContext().getCacheDir(), DIR);
    }

    // Truncates the file before deleting it.
    private final void drop(File file) {
        // If the file cannot be opened, truncation is skipped without notice and the delete is
        // still tried; the result of delete is ignored.
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw")) {
            randomAccessFile.setLength(0L);
        } catch (Exception ignored) {
        }
        file.delete();
    }

    /**
     * Swallows every Throwable, Errors included, and logs only the exception class name, never its
     * message.
     */
    private final void quietly(String what, Task task) {
        try {
            task.run();
        } catch (Throwable error) {
            Log.w(this.tag, what + " failed (" + error.getClass().getSimpleName() + ")");
        }
    }

    /**
     * Worker for fetch, run on the cached pool: it sweeps stale list files, downloads through
     * ListDownload into dir(), then resolves with status, bytes, items, and cut and path when they
     * apply.
     */
    private final void run(PluginCall call, String url, int connectTimeout, int readTimeout, Set<String> keep, long maxBytes, boolean keepPartial) {
        long now = System.currentTimeMillis();
        // Remove list files older than ten minutes.
        try {
            long staleBefore = now - STALE_MS;
            // A failed sweep is logged and never stops the download that follows.
            File[] files = dir().listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.lastModified() < staleBefore) {
                        drop(file);
                    }
                }
            }
        } catch (Throwable error) {
            Log.w(this.tag, "sweep failed (" + error.getClass().getSimpleName() + ")");
        }
        JSObject ret = new JSObject();
        try {
            long started = System.currentTimeMillis();
            ListResult result = ListDownload.download(url, connectTimeout, readTimeout, keep, dir(), maxBytes, keepPartial);
            File file = result.file;
            int items = result.items;
            long bytes = result.bytes;
            // Logs only large downloads that produced a file; for example, 3,000,000 bytes logs as
            // 2929 KB.
            if (file != null && bytes > BIG_BYTES) {
                Log.i(this.tag, "list " + (bytes / 1024) + " KB, " + items + " items, " + (System.currentTimeMillis() - started) + " ms");
            }
            ret.put("status", result.status);
            ret.put("bytes", bytes);
            ret.put("items", items);
            // cut is added only when true, so the caller sees it as absent rather than false.
            if (result.cut) {
                ret.put("cut", true);
            }
            File resultFile = result.file;
            // path is left out when the download produced no file, so callers cannot rely on it
            // being present.
            if (resultFile != null) {
                ret.put("path", resultFile.getAbsolutePath());
            }
        } catch (Throwable error) {
            // The message is always the exception class name; the code is FILE, too_large, or the
            // class name again, so a SocketTimeoutException is rejected with code
            // SocketTimeoutException.
            String simpleName = error.getClass().getSimpleName();
            String code;
            if (error instanceof ListDownload.FileTrouble) {
                code = "FILE";
            } else if (error instanceof ListDownload.TooLarge) {
                code = "too_large";
            } else {
                code = simpleName;
            }
            try {
                // Reject can itself throw, so it is guarded, and the return stops resolve from
                // also running on the same call.
                call.reject(simpleName, code, (Exception) null);
            } catch (Throwable rejectError) {
                Log.w(this.tag, "reject failed (" + rejectError.getClass().getSimpleName() + ")");
            }
            return;
        }
        try {
            call.resolve(ret);
        } catch (Throwable error) {
            Log.w(this.tag, "resolve failed (" + error.getClass().getSimpleName() + ")");
        }
    }

    /**
     * Scratch directory handed to GuideFetcher; load clears its old files with a plain delete,
     * without the truncation that drop does.
     */
    private final File guideWork() {
        return new File(getContext().getCacheDir(), GUIDE_WORK_DIR);
    }

    /**
     * Double-checked locking: the volatile read answers most calls without a lock, and the second
     * read under the lock stops two threads from each opening the database.
     */
    private final GuideStore guideStore() {
        GuideStore guideStore = this.store;
        if (guideStore != null) {
            return guideStore;
        }
        synchronized (this) {
            GuideStore created = this.store;
            if (created == null) {
                Context context = getContext();
                // The database file is in the no-backup files directory, so clearing the cache
                // does not remove it and it is left out of backups.
                created = new GuideStore(context, new File(getContext().getNoBackupFilesDir(), "guide.db").getAbsolutePath(), null, 1);
                this.store = created;
            }
            return created;
        }
    }

    // Reads a finite number from the call data, or null.
    private final Long seconds(PluginCall call, String key) {
        Number number = null;
        Object value = call.getData().opt(key);
        // Only values that are already numbers in the JSON count; a string such as "1700" gives
        // null.
        if (value instanceof Number) {
            number = (Number) value;
        }
        if (number == null) {
            return null;
        }
        double doubleValue = number.doubleValue();
        if (Double.isNaN(doubleValue) || Double.isInfinite(doubleValue)) {
            return null;
        }
        // longValue truncates fractions, so 12.9 gives 12.
        return Long.valueOf(number.longValue());
    }

    /**
     * Worker for fetchGuide, run on the cached pool: it does the same stale-file sweep as run,
     * then fetches the guide for the given channel ids and time window through GuideFetcher.
     */
    private final void runGuide(PluginCall call, String url, List<String> ids, long from, long to, int connectTimeout, int readTimeout) {
        long now = System.currentTimeMillis();
        // Remove list files older than ten minutes.
        try {
            long staleBefore = now - STALE_MS;
            File[] files = dir().listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.lastModified() < staleBefore) {
                        drop(file);
                    }
                }
            }
        } catch (Throwable error) {
            Log.w(this.tag, "sweep failed (" + error.getClass().getSimpleName() + ")");
        }
        JSObject ret = new JSObject();
        try {
            long started = System.currentTimeMillis();
            GuideResult result = GuideFetcher.fetch(url, ids, from, to, connectTimeout, readTimeout, dir(), guideWork());
            long bytes = result.bytes;
            int channels = result.channels;
            int programmes = result.programmes;
            // Prints result.channels against the number of ids asked for, for example 40/50
            // channels.
            Log.i(this.tag, "guide " + programmes + " programmes, " + channels + "/" + ids.size() + " channels, " + (bytes / 1024) + " KB" + (result.truncated ? " (cut to fit)" : "") + ", " + (System.currentTimeMillis() - started) + " ms");
            ret.put("status", result.status);
            // result.file is used without a null check; a null file throws here, lands in the
            // catch below and is rejected with code error and message guide failed.
            ret.put("path", result.file.getAbsolutePath());
            ret.put("channels", channels);
            ret.put("programmes", programmes);
            ret.put("bytes", bytes);
            ret.put("truncated", result.truncated);
        } catch (Throwable error) {
            // Codes with no entry in GUIDE_MESSAGES fall through; an HTTP failure becomes code
            // http_404 with message guide server answered HTTP 404, and anything else gets guide
            // failed.
            String code = guideCode(error);
            String message = GUIDE_MESSAGES.get(code);
            if (message == null) {
                if (error instanceof XmltvGuide.HttpStatus) {
                    message = "guide server answered HTTP " + ((XmltvGuide.HttpStatus) error).statusCode;
                } else {
                    message = "guide failed";
                }
            }
            try {
                call.reject(message, code, (Exception) null);
            } catch (Throwable rejectError) {
                Log.w(this.tag, "reject failed (" + rejectError.getClass().getSimpleName() + ")");
            }
            return;
        }
        try {
            call.resolve(ret);
        } catch (Throwable error) {
            Log.w(this.tag, "resolve failed (" + error.getClass().getSimpleName() + ")");
        }
    }

    /**
     * Worker for fetchPanelGuide, run on the single guide thread: it hands GuideStore.loadPanel a
     * row budget and a PanelGuideCallback built from the fetch settings and a new PanelCollector,
     * then reports the PanelResult counts and the collector's anyLocalZone flag.
     */
    private final void runPanelGuide(PluginCall call, String key, String url, long from, long to, Set<String> pastIds, long pastFrom, boolean lowMemory, int connectTimeout, int readTimeout) {
        JSObject ret = new JSObject();
        try {
            long started = System.currentTimeMillis();
            GuideStore guideStore = guideStore();
            // Converted to seconds to match from, to and pastFrom, which callers pass in seconds.
            long nowSec = System.currentTimeMillis() / 1000;
            PanelCollector collector = new PanelCollector();
            // pastFrom defaults to from in fetchPanelGuide, so since equals from unless an earlier
            // pastFromSec was given.
            long since = Math.min(from, pastFrom);
            File noBackupFilesDir = getContext().getNoBackupFilesDir();
            // Smaller budget on low memory devices, halved again when less than 1 GiB is free.
            int budget;
            // Budget values: 400000 normally and 200000 on low memory; with under 1 GiB free these
            // become 200000 and 100000.
            if (lowMemory) {
                budget = 200000;
            } else {
                budget = 400000;
            }
            try {
                // If StatFs fails, the error is ignored and the budget is left unhalved.
                if (new StatFs(noBackupFilesDir.getAbsolutePath()).getAvailableBytes() < 1073741824L) {
                    budget /= 2;
                }
            } catch (Throwable ignored) {
            }
            PanelResult result = guideStore.loadPanel(key, nowSec, since, to, budget, new PanelGuideCallback(collector, url, from, to, pastIds, pastFrom, connectTimeout, readTimeout));
            int channels = result.channels;
            int programmes = result.programmes;
            boolean truncated = result.truncated;
            Log.i(this.tag, "panel guide " + programmes + " programmes, " + channels + " channels" + (truncated ? " (cut to fit)" : "") + ", " + (System.currentTimeMillis() - started) + " ms");
            // Status is always 200 here; HTTP failures arrive through the catch instead.
            ret.put("status", 200);
            ret.put("channels", channels);
            ret.put("programmes", programmes);
            ret.put("truncated", truncated);
            ret.put("anyLocalZone", collector.anyLocalZone);
        } catch (Throwable error) {
            String code;
            // GuideStore.Empty is checked before guideCode, which does not handle it, so it maps
            // to empty and the message guide has no programmes.
            if (error instanceof GuideStore.Empty) {
                code = "empty";
            } else {
                code = guideCode(error);
            }
            String message = GUIDE_MESSAGES.get(code);
            if (message == null) {
                if (error instanceof XmltvGuide.HttpStatus) {
                    message = "guide server answered HTTP " + ((XmltvGuide.HttpStatus) error).statusCode;
                } else {
                    message = "guide failed";
                }
            }
            try {
                call.reject(message, code, (Exception) null);
            } catch (Throwable rejectError) {
                Log.w(this.tag, "reject failed (" + rejectError.getClass().getSimpleName() + ")");
            }
            return;
        }
        try {
            call.resolve(ret);
        } catch (Throwable error) {
            Log.w(this.tag, "resolve failed (" + error.getClass().getSimpleName() + ")");
        }
    }

    @Override
    public void handleOnDestroy() {
        // shutdownNow interrupts running tasks and drops queued ones, so calls still waiting in a
        // queue are never resolved or rejected.
        super.handleOnDestroy();
        this.pool.shutdownNow();
        this.guidePool.shutdownNow();
        try {
            GuideStore guideStore = this.store;
            // store is null when no guide method has run, and then nothing needs closing.
            if (guideStore != null) {
                guideStore.close();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void load() {
        // Uses a one-second cutoff, so nearly every file already present, left over from earlier
        // runs, is removed.
        super.load();
        // Clear files left behind by earlier runs.
        long staleBefore = System.currentTimeMillis() - 1000;
        try {
            File[] files = dir().listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.lastModified() < staleBefore) {
                        // List files are truncated and then deleted through drop; guide work files
                        // below are only deleted.
                        drop(file);
                    }
                }
            }
        } catch (Throwable error) {
            Log.w(this.tag, "sweep failed (" + error.getClass().getSimpleName() + ")");
        }
        try {
            File[] files = guideWork().listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.lastModified() < staleBefore) {
                        file.delete();
                    }
                }
            }
        } catch (Throwable error) {
            Log.w(this.tag, "sweep failed (" + error.getClass().getSimpleName() + ")");
        }
    }

    @PluginMethod
    public final void release(PluginCall call) {
        // Resolves in every case, whether the path is missing, lies outside the list directory, or
        // fails to drop.
        String path = call.getString("path", null);
        if (path != null && !StringsKt.isBlank(path)) {
            try {
                File file = new File(path);
                File parentFile = file.getParentFile();
                // Only files directly inside the list directory are dropped.
                if (Objects.equals(parentFile != null ? parentFile.getCanonicalPath() : null, dir().getCanonicalPath())) {
                    drop(file);
                }
            } catch (Exception ignored) {
            }
        }
        call.resolve();
    }

    @PluginMethod
    public final void fetch(PluginCall call) {
        String url = call.getString("url", null);
        if (url != null && !StringsKt.isBlank(url)) {
            Number connectNumber = call.getInt("connectTimeout");
            // connectTimeout defaults to 15000 ms and is clamped to 1000..120000; readTimeout
            // defaults to 20000 ms and is clamped to 1000..300000, so a readTimeout of 500 becomes
            // 1000.
            int connectTimeout = RangesKt.coerceIn((connectNumber == null ? 15000 : connectNumber).intValue(), 1000, 120000);
            Number readNumber = call.getInt("readTimeout");
            int readTimeout = RangesKt.coerceIn((readNumber == null ? 20000 : readNumber).intValue(), 1000, 300000);
            JSONArray array = call.getArray("keep");
            Set keep = null;
            if (array != null) {
                ArrayList list = new ArrayList();
                for (int index = 0; index < array.length(); index++) {
                    // Only empty strings are dropped here, unlike the isBlank checks elsewhere, so
                    // a value of a single space is kept.
                    String item = array.optString(index, "");
                    if (item.length() <= 0) {
                        item = null;
                    }
                    if (item != null) {
                        list.add(item);
                    }
                }
                Set set = CollectionsKt.toSet(list);
                // An empty set becomes null, so the download gets null both when keep is missing
                // and when it is empty.
                if (!set.isEmpty()) {
                    keep = set;
                }
            }
            // maxBytes is read only from a numeric JSON value; missing, zero or negative values
            // all give 0, so -5 becomes 0.
            Object value = call.getData().opt("maxBytes");
            long maxBytes = 0;
            Number maxNumber = null;
            if (value instanceof Number) {
                maxNumber = (Number) value;
            }
            if (maxNumber != null) {
                long requested = maxNumber.longValue();
                if (requested <= 0) {
                    requested = 0;
                }
                if (requested != 0) {
                    maxBytes = requested;
                }
            }
            final Set keepIds = keep;
            final long byteLimit = maxBytes;
            // keepPartial is true only for a literal boolean true; other values and a missing
            // value give false.
            final boolean keepPartial = Boolean.TRUE.equals(call.getBoolean("keepPartial", Boolean.FALSE));
            try {
                // execute throws once the pool is shut down, and the catch turns that into an
                // UNAVAILABLE rejection.
                this.pool.execute(() -> fetchTask(this, call, url, connectTimeout, readTimeout, keepIds, byteLimit, keepPartial));
                return;
            } catch (Exception e) {
                call.reject("lists unavailable", "UNAVAILABLE", (Exception) null);
                return;
            }
        }
        // A missing or blank url is rejected with a null code, unlike the invalid code used by the
        // guide methods.
        call.reject("url required", null, (Exception) null);
    }

    @PluginMethod
    public final void fetchGuide(PluginCall call) {
        String url = call.getString("url", null);
        JSONArray array = call.getArray("channelIds");
        // Blank ids are dropped, but duplicates stay, because this list is not turned into a set.
        List list = null;
        if (array != null) {
            ArrayList arrayList = new ArrayList();
            for (int index = 0; index < array.length(); index++) {
                String item = array.optString(index, "");
                if (StringsKt.isBlank(item)) {
                    item = null;
                }
                if (item != null) {
                    arrayList.add(item);
                }
            }
            list = arrayList;
        }
        final List ids = list == null ? CollectionsKt.emptyList() : list;
        final Long from = seconds(call, "fromSec");
        final Long to = seconds(call, "toSec");
        // Requires an http or https url, at least one channel id and a window where toSec is
        // strictly greater than fromSec; equal bounds are rejected.
        if (url != null && (StringsKt.startsWith(url, "http://", true) || StringsKt.startsWith(url, "https://", true)) && !ids.isEmpty() && from != null && to != null && to.longValue() > from.longValue()) {
            Number connectNumber = call.getInt("connectTimeout");
            int connectTimeout = RangesKt.coerceIn((connectNumber == null ? 15000 : connectNumber).intValue(), 1000, 120000);
            Number readNumber = call.getInt("readTimeout");
            // The default readTimeout is 30000 ms here, longer than the 20000 ms used for list
            // fetches.
            int readTimeout = RangesKt.coerceIn((readNumber == null ? 30000 : readNumber).intValue(), 1000, 300000);
            try {
                this.pool.execute(() -> fetchGuideTask(this, call, url, ids, from, to, connectTimeout, readTimeout));
                return;
            } catch (Exception e) {
                call.reject("lists unavailable", "UNAVAILABLE", (Exception) null);
                return;
            }
        }
        call.reject("url (http/https), channelIds and fromSec < toSec required", "invalid", (Exception) null);
    }

    @PluginMethod
    public final void fetchPanelGuide(PluginCall call) {
        String key = call.getString("key", null);
        String url = call.getString("url", null);
        final Long from = seconds(call, "fromSec");
        final Long to = seconds(call, "toSec");
        Long pastFrom = seconds(call, "pastFromSec");
        // With no valid pastFromSec, the past window starts at fromSec.
        if (pastFrom == null) {
            pastFrom = from;
        }
        JSONArray array = call.getArray("pastIds");
        Set set;
        if (array == null) {
            set = null;
        } else {
            ArrayList arrayList = new ArrayList();
            for (int index = 0; index < array.length(); index++) {
                String item = array.optString(index, "");
                if (StringsKt.isBlank(item)) {
                    item = null;
                }
                if (item != null) {
                    arrayList.add(item);
                }
            }
            set = CollectionsKt.toSet(arrayList);
        }
        // A missing pastIds array becomes an empty set, so runPanelGuide never gets null.
        final Set pastIds = set == null ? SetsKt.emptySet() : set;
        // pastFrom can be null only when from is null, which this condition already rejects.
        if (key != null && !StringsKt.isBlank(key) && url != null && (StringsKt.startsWith(url, "http://", true) || StringsKt.startsWith(url, "https://", true)) && from != null && to != null && to.longValue() > from.longValue() && pastFrom != null) {
            final boolean lowMemory = Boolean.TRUE.equals(call.getBoolean("lowMemory", Boolean.FALSE));
            Number connectNumber = call.getInt("connectTimeout");
            int connectTimeout = RangesKt.coerceIn((connectNumber == null ? 15000 : connectNumber).intValue(), 1000, 120000);
            Number readNumber = call.getInt("readTimeout");
            // The default readTimeout is 120000 ms, the longest of the fetch methods.
            int readTimeout = RangesKt.coerceIn((readNumber == null ? 120000 : readNumber).intValue(), 1000, 300000);
            final Long pastFromSec = pastFrom;
            try {
                // Sent to the guide thread rather than the cached pool, so it is ordered with
                // other panel loads and with dropGuide.
                this.guidePool.execute(() -> fetchPanelGuideTask(this, call, key, url, from, to, pastIds, pastFromSec, lowMemory, connectTimeout, readTimeout));
                return;
            } catch (Exception e) {
                call.reject("lists unavailable", "UNAVAILABLE", (Exception) null);
                return;
            }
        }
        call.reject("key, url (http/https) and fromSec < toSec required", "invalid", (Exception) null);
    }

    @PluginMethod
    public final void guideRows(PluginCall call) {
        String key = call.getString("key", null);
        JSONArray array = call.getArray("ids");
        Collection collection = null;
        if (array != null) {
            ArrayList arrayList = new ArrayList();
            for (int index = 0; index < array.length(); index++) {
                String item = array.optString(index, "");
                if (StringsKt.isBlank(item)) {
                    item = null;
                }
                if (item != null) {
                    arrayList.add(item);
                }
            }
            collection = arrayList;
        }
        // Ids pass through distinct and then take(120), so at most 120 are sent to the store; an
        // empty list is not rejected.
        final List ids = CollectionsKt.take(CollectionsKt.distinct(CollectionsKt.toList(collection == null ? CollectionsKt.emptyList() : collection)), MAX_ROW_IDS);
        final Long from = seconds(call, "fromSec");
        final Long to = seconds(call, "toSec");
        Number number = call.getInt("perChannel");
        // perChannel defaults to 16 and is clamped to 1..2000, so 5000 becomes 2000.
        int perChannel = RangesKt.coerceIn((number == null ? 16 : number).intValue(), 1, 2000);
        if (key == null || StringsKt.isBlank(key) || from == null || to == null || to.longValue() <= from.longValue()) {
            call.reject("key and fromSec < toSec required", "invalid", (Exception) null);
            return;
        }
        try {
            this.pool.execute(() -> guideRowsTask(this, key, ids, from, to, perChannel, call));
        } catch (Exception e) {
            call.reject("lists unavailable", "UNAVAILABLE", (Exception) null);
        }
    }

    @PluginMethod
    public final void guideMeta(PluginCall call) {
        String key = call.getString("key", null);
        // Only the key is checked; all later failures show up as an empty result in guideMetaTask.
        if (key == null || StringsKt.isBlank(key)) {
            call.reject("key required", "invalid", (Exception) null);
            return;
        }
        try {
            this.pool.execute(() -> guideMetaTask(this, key, call));
        } catch (Exception e) {
            call.reject("lists unavailable", "UNAVAILABLE", (Exception) null);
        }
    }

    @PluginMethod
    public final void dropGuide(PluginCall call) {
        String value = call.getString("key", null);
        // A blank key becomes null before it is passed to GuideStore.delete.
        final String key = value == null || StringsKt.isBlank(value) ? null : value;
        try {
            // Runs on the guide thread, so a delete waits for any panel load sent before it.
            this.guidePool.execute(() -> dropGuideTask(this, key, call));
        } catch (Exception e) {
            call.reject("lists unavailable", "UNAVAILABLE", (Exception) null);
        }
    }

    // Maps a guide failure to the error code sent back to the caller.
    private final String guideCode(Throwable error) {
        // The first match wins, so order matters: InterruptedIOException, SocketTimeoutException
        // included, must come before the general IOException to give timeout, and
        // MalformedURLException, also an IOException, gives invalid. An HTTP 503 becomes http_503,
        // and an OutOfMemoryError becomes too_large.
        return error instanceof SQLiteException ? "store" : error instanceof XmltvGuide.Truncated ? "truncated" : error instanceof XmltvGuide.HttpStatus ? "http_" + ((XmltvGuide.HttpStatus) error).statusCode : ((error instanceof XmltvGuide.NotXmltv) || (error instanceof ZipException)) ? "not_xmltv" : ((error instanceof XmltvGuide.TooLarge) || (error instanceof OutOfMemoryError)) ? "too_large" : error instanceof ListDownload.FileTrouble ? "file" : error instanceof InterruptedIOException ? "timeout" : ((error instanceof MalformedURLException) || (error instanceof IllegalArgumentException)) ? "invalid" : error instanceof IOException ? "network" : "error";
    }

    /**
     * These static helpers only forward lambda arguments to the instance worker methods.
     */
    private static final void fetchTask(TronixListsPlugin plugin, PluginCall call, String url, int connectTimeout, int readTimeout, Set keep, long maxBytes, boolean keepPartial) {
        plugin.run(call, url, connectTimeout, readTimeout, keep, maxBytes, keepPartial);
    }

    private static final void fetchGuideTask(TronixListsPlugin plugin, PluginCall call, String url, List ids, Long from, Long to, int connectTimeout, int readTimeout) {
        plugin.runGuide(call, url, ids, from, to, connectTimeout, readTimeout);
    }

    private static final void fetchPanelGuideTask(TronixListsPlugin plugin, PluginCall call, String key, String url, Long from, Long to, Set pastIds, Long pastFrom, boolean lowMemory, int connectTimeout, int readTimeout) {
        plugin.runPanelGuide(call, key, url, from, to, pastIds, pastFrom, lowMemory, connectTimeout, readTimeout);
    }

    private static final void guideRowsTask(TronixListsPlugin plugin, String key, List ids, Long from, Long to, int perChannel, PluginCall call) {
        try {
            // Each channel becomes a JSON array of rows, and each row is a four-element array of
            // start, stop, title and category.
            LinkedHashMap<String, List<GuideRow>> rows = plugin.guideStore().rows(key, ids, from, to, perChannel);
            JSObject byChannel = new JSObject();
            for (Map.Entry<String, List<GuideRow>> entry : rows.entrySet()) {
                String channel = entry.getKey();
                List<GuideRow> value = entry.getValue();
                JSONArray jsonArray = new JSONArray();
                for (GuideRow guideRow : value) {
                    jsonArray.put(new JSONArray().put(guideRow.start).put(guideRow.stop).put(guideRow.title).put(guideRow.category));
                }
                byChannel.put(channel, jsonArray);
            }
            JSObject ret = new JSObject();
            ret.put("rows", byChannel);
            try {
                call.resolve(ret);
            } catch (Throwable error) {
                Log.w(plugin.tag, "resolve failed (" + error.getClass().getSimpleName() + ")");
            }
        } catch (Throwable error) {
            // Any failure while reading or building the rows rejects with code file; a failed
            // resolve is only logged and does not reach this catch.
            try {
                call.reject("guide store unreadable", "file", (Exception) null);
            } catch (Throwable rejectError) {
                Log.w(plugin.tag, "reject failed (" + rejectError.getClass().getSimpleName() + ")");
            }
        }
    }

    private static final void guideMetaTask(TronixListsPlugin plugin, String key, PluginCall call) {
        JSObject ret = new JSObject();
        try {
            GuideSummary summary = plugin.guideStore().meta(key);
            // A null summary or a read failure leaves ret empty, so the caller gets an empty
            // object and never a rejection.
            if (summary != null) {
                ret.put("fetchedAt", summary.fetchedAt);
                ret.put("from", summary.from);
                ret.put("to", summary.to);
                ret.put("channels", summary.channels);
                ret.put("programmes", summary.programmes);
                ret.put("truncated", summary.truncated);
            }
        } catch (Throwable ignored) {
        }
        try {
            call.resolve(ret);
        } catch (Throwable error) {
            Log.w(plugin.tag, "resolve failed (" + error.getClass().getSimpleName() + ")");
        }
    }

    private static final void dropGuideTask(TronixListsPlugin plugin, String key, PluginCall call) {
        try {
            plugin.guideStore().delete(key);
        } catch (Throwable error) {
            Log.w(plugin.tag, "drop failed (" + error.getClass().getSimpleName() + ")");
        }
        try {
            call.resolve();
        } catch (Throwable error) {
            Log.w(plugin.tag, "resolve failed (" + error.getClass().getSimpleName() + ")");
        }
    }

    private static final Thread newGuideThread(Runnable runnable) {
        // Priority is set inside the new thread because setThreadPriority without a thread id
        // applies to the calling thread.
        return new Thread(() -> runLowPriority(runnable), "tronix-guide");
    }

    // Runs guide work at background thread priority.
    private static final void runLowPriority(Runnable runnable) {
        try {
            // If changing the priority fails, the error is ignored and the work still runs at the
            // default priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        } catch (Throwable ignored) {
        }
        runnable.run();
    }

    static {
        // The keys match the codes from guideCode plus empty from runPanelGuide; http_ codes and
        // error are left out on purpose, since they get fallback messages.
        GUIDE_MESSAGES = MapsKt.mapOf(new Pair<>("not_xmltv", "not an XMLTV guide"), new Pair<>("too_large", "guide too large"), new Pair<>("file", "guide could not be stored"), new Pair<>("timeout", "guide server timed out"), new Pair<>("invalid", "guide address not usable"), new Pair<>("network", "guide server unreachable"), new Pair<>("empty", "guide has no programmes"), new Pair<>("truncated", "guide cut off"), new Pair<>("store", "guide store unwritable"));
    }
}
