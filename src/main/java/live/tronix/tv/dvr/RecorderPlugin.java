/*
 * Bridges the web layer to the native recorder as a Capacitor plugin. Each annotated method reads
 * its arguments from a PluginCall and resolves or rejects it, either on the calling thread or, for
 * slow network work, through async on a daemon thread pool. load() registers drive watchers: a
 * media broadcast receiver and, on Android 11+, a storage volume callback. It also re-arms
 * schedules, and volumesChangedSoon debounces drive changes into one volumesChanged event.
 * listJson merges the saved metadata in recordings.json with the files found on mounted volumes
 * and, when a network folder is configured, with a network share listing and active uploads. It
 * prunes stale saved entries under RecordingStorage.lock while doing so.
 */
package live.tronix.tv.dvr;

import logging.LogHelper;

import probing.ProbeTask;

import compat.ReceiverCompat;

import receivers.MediaEjectReceiver;

import live.tronix.tv.security.SecureValues;

import functions.NetBlock;

import comparators.SortComparator;

import removal.SmbRemoveTask;

import renaming.SmbRenameTask;

import discovery.FindComputersTask;

import text.TextUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageManager.StorageVolumeCallback;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kotlin.Pair;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recorder.FailureResult;
import recorder.HostPort;
import recorder.MissedItem;
import recorder.NetFileEntry;
import recorder.NetFolderConfig;
import recorder.NetFolderTask;
import recorder.NetRecordings;
import recorder.NetScanTask;
import recorder.NetStatus;
import recorder.NetStatusCache;
import recorder.PluginAction;
import recorder.ProbeResult;
import recorder.RecordingEntry;
import recorder.RecordingFileFilter;
import recorder.RecordingMonitor;
import recorder.RecordingNotifier;
import recorder.RecordingStorage;
import recorder.ScheduleManager;
import recorder.ScheduleParser;
import recorder.ScheduleSlot;
import recorder.SmbPaths;
import recorder.StartResult;
import recorder.StreamServer;
import recorder.UploadJob;
import recorder.UploadPaths;
import recorder.UploadState;
import recorder.UserProfile;
import recorder.VolumeChangeCallback;
import recorder.VolumeInfo;

/**
 * The web side reaches the annotated methods below through this plugin name.
 */
@CapacitorPlugin(name = "TronixRecorder")
public final class RecorderPlugin extends Plugin {
  /**
   * Preference flag marking that the notification prompt was already shown, so askForNoticeOnce
   * prompts at most once while the preferences persist.
   */
  private static final String KEY_ASKED_NOTICE = "asked_notice_permission";
  private static final int NOTICE_PERM_REQ = 4711;
  /**
   * Preference file that holds only the prompt flag; schedule data lives in the separate
   * "tronix_rec_schedule" file.
   */
  private static final String PREFS = "tronix_recorder";
  private static final String TAG = "TronixRecorder";
  /**
   * Set in load and cleared in handleOnDestroy only while it still points at this plugin. Being
   * volatile, other threads see either the current plugin or null.
   */
  public static volatile RecorderPlugin instance;

  /**
   * Kept so handleOnDestroy can unregister it; stays null when registration failed.
   */
  private BroadcastReceiver mediaReceiver;
  /**
   * Typed as Object and checked with instanceof before use. It is set only after a successful
   * registration on Android 11+.
   */
  private Object volumeCallback;
  /**
   * Main-thread handler used only to delay and coalesce emitVolumes.
   */
  private final Handler main = new Handler(Looper.getMainLooper());

  // Lists the volumes on a worker thread and tells the web side.
  private final Runnable emitVolumes = () -> {
    // The runnable is posted to the main handler, but volumesJson may wait up to 2 s for a network
    // probe, so the listing runs on its own thread.
    new Thread(() -> {
      try {
        JSObject out = new JSObject();
        out.put("volumes", volumesJson());
        notifyListeners("volumesChanged", out);
      } catch (Throwable t) {
        // Failures are only logged, and the web side gets no event for that change.
        LogHelper.warn("Drive list failed (", t.getClass().getSimpleName(), ")", TAG);
      }
    }, "tronix-volumes").start();
  };

  /**
   * A cached pool starts a thread per concurrent call and reuses idle ones. Daemon threads do not
   * keep the JVM alive at exit.
   */
  private final ExecutorService netCalls = Executors.newCachedThreadPool(r -> {
    Thread th = new Thread(r, "tronix-net-call");
    th.setDaemon(true);
    return th;
  });

  @Override
  public void load() {
    super.load();
    // Published after super.load(), so anything reading instance sees a loaded plugin.
    instance = this;

    // Drive watcher: a USB stick plugged/removed updates the volume list.
    MediaEjectReceiver recv = new MediaEjectReceiver(this);
    // Covers every mount state change. The "file" data scheme is required because media broadcasts
    // carry a file URI, and a filter without a scheme would match none of them.
    IntentFilter f = new IntentFilter();
    f.addAction(Intent.ACTION_MEDIA_MOUNTED);
    f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    f.addAction(Intent.ACTION_MEDIA_REMOVED);
    f.addAction(Intent.ACTION_MEDIA_EJECT);
    f.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
    f.addDataScheme("file");
    try {
      // If this throws, mediaReceiver stays null and handleOnDestroy skips unregistering.
      ReceiverCompat.registerReceiver(getContext(), recv, f);
      mediaReceiver = recv;
    } catch (Throwable t) {
      LogHelper.warn("No drive watcher (", t.getClass().getSimpleName(), ")", TAG);
    }
    // The callback reports volume state changes on Android 11+, alongside the broadcasts.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) registerVolumeCallback();
    // Re-arm scheduled recordings and restart the monitor off the main thread.
    new Thread(() -> {
      // Runs arm first, then restarts the monitor; each step has its own catch, so a failed arm
      // does not prevent the restart.
      try { ScheduleManager.arm(getContext()); }
      catch (Throwable t) { LogHelper.warn("Scheduled recordings not armed (", t.getClass().getSimpleName(), ")", TAG); }
      try {
        // The monitor is restarted only when it reports itself active.
        if (RecordingMonitor.isActive(getContext())) RecordingMonitor.ensureStarted(getContext());
      } catch (Throwable ignored) { }
    }, "tronix-rec-rearm").start();
  }

  @Override
  public void handleOnDestroy() {
    // The check avoids clearing a newer plugin instance that already replaced this one.
    if (instance == this) instance = null;
    // Drops any pending debounced emit so no volumesChanged event fires after destroy.
    main.removeCallbacks(emitVolumes);
    BroadcastReceiver mediaReceiver = this.mediaReceiver;
    if (mediaReceiver != null) {
      try {
        // Unregistering can throw, for example if the receiver is already gone; that is ignored so
        // destroy always completes.
        getContext().unregisterReceiver(mediaReceiver);
      } catch (Throwable ignored) { }
    }
    this.mediaReceiver = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) unregisterVolumeCallback();
    super.handleOnDestroy();
  }

  // Asks for the notification permission once, on Android 13+, while an activity is around.
  private void askForNoticeOnce() {
    // Returns early below Android 13 or when the permission is already granted.
    if (Build.VERSION.SDK_INT >= 33
        && ContextCompat.checkSelfPermission(getContext(), "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
      SharedPreferences prefs = getContext().getSharedPreferences(PREFS, 0);
      if (!prefs.getBoolean(KEY_ASKED_NOTICE, false)) {
        AppCompatActivity activity = getActivity();
        if (activity != null) {
          // The flag is written before the prompt, so a dismissed or failed request is never
          // repeated. Without an activity nothing is written, and a later start or schedule can
          // try again.
          prefs.edit().putBoolean(KEY_ASKED_NOTICE, true).apply();
          // Permission requests must be made on the UI thread.
          activity.runOnUiThread(() -> {
            try {
              ActivityCompat.requestPermissions(activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, NOTICE_PERM_REQ);
            } catch (Throwable t) {
              LogHelper.warn("notification permission not asked (", t.getClass().getSimpleName(), ")", TAG);
            }
          });
        }
      }
    }
  }

  // Run blocking I/O off the caller thread (network mounts can take seconds).
  private void async(PluginCall call, NetBlock block) {
    // The block must resolve the call itself on success. Any Throwable it raises becomes a reject:
    // a NetUserError passes its message through, and anything else reports only the exception
    // class name.
    netCalls.execute(() -> {
      try {
        block.run();
      } catch (Throwable t) {
        if (t instanceof NetUserError) call.reject(t.getMessage());
        else call.reject("Something went wrong (" + t.getClass().getSimpleName() + ")");
      }
    });
  }

  /**
   * Builds {recordings, volumes}. Local files are matched to saved metadata by absolute path under
   * RecordingStorage.lock. When withNetwork is set, network share entries and running uploads are
   * added outside that lock, and the whole list is sorted again.
   */
  public final JSObject listJson(boolean withNetwork) {
    try {
      Context context = getContext();
      ArrayList<JSONObject> local;
      synchronized (RecordingStorage.lock) {
        JSONArray saved = RecordingStorage.readRecordings(context);
        ArrayList<VolumeInfo> volumes = RecordingStorage.volumes(context);
        // Saved entries are indexed by path; when two entries share a path, the later one wins.
        HashMap<String, JSONObject> byPath = new HashMap<>();
        for (int i = 0; i < saved.length(); i++) {
          JSONObject o = saved.optJSONObject(i);
          if (o != null) byPath.put(o.optString("path"), o);
        }
        local = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (VolumeInfo volume : volumes) {
          File dir = volume.dir;
          if (dir == null) continue;
          // listFiles returns null for a missing or unreadable directory, and that volume is
          // skipped.
          File[] files = dir.listFiles(new RecordingFileFilter());
          if (files == null) continue;
          for (File file : files) {
            JSONObject meta = byPath.get(file.getAbsolutePath());
            seen.add(file.getAbsolutePath());
            String id = meta != null ? meta.optString("id") : null;
            // An empty saved id counts as no id. The entry then uses its absolute path as id and
            // cannot count as recording.
            if (id != null && id.length() <= 0) id = null;
            boolean recording = id != null && RecordingStorage.isRecording(id);
            long startedAt = meta != null ? meta.optLong("startedAt", 0L) : 0L;
            long endedAt = meta != null ? meta.optLong("endedAt", 0L) : 0L;
            // A live recording is measured up to now. A finished one without endedAt uses the
            // file's modification time. Example: startedAt 1,000,000 and endedAt 1,090,000 give
            // durationSec 90. When startedAt is 0, durationSec is 0 and startedAt falls back to
            // lastModified.
            if (recording) {
              endedAt = System.currentTimeMillis();
            } else if (endedAt <= 0L) {
              endedAt = file.lastModified();
            }
            String channel = meta != null ? meta.optString("channel") : null;
            if (channel == null) channel = "";
            JSONObject entry = new JSONObject()
                .put("id", id != null ? id : file.getAbsolutePath())
                .put("name", TextUtils.displayName(file.getName()))
                .put("channel", channel)
                .put("path", file.getAbsolutePath())
                .put("playUrl", Uri.fromFile(file).toString())
                .put("bytes", file.length())
                .put("startedAt", startedAt > 0L ? startedAt : file.lastModified())
                .put("durationSec", startedAt > 0L && endedAt > startedAt ? (endedAt - startedAt) / 1000L : 0L)
                .put("recording", recording)
                .put("volumeId", volume.id)
                .put("volumeLabel", volume.label)
                .put("removable", volume.removable)
                .put("available", true);
            // The note is copied only when it is non-empty.
            if (meta != null) {
              String note = meta.optString("note");
              if (note != null && note.length() > 0) entry.put("note", note);
            }
            local.add(entry);
          }
        }
        // Roots end with a separator, so a path under /storage/AB never matches the root
        // /storage/A.
        ArrayList<String> roots = new ArrayList<>();
        for (VolumeInfo volume : volumes) {
          File dir = volume.dir;
          String root = dir != null ? dir.getAbsolutePath() + File.separator : null;
          if (root != null) roots.add(root);
        }
        // Drop saved entries whose file is gone from a mounted volume; keep the rest.
        JSONArray kept = new JSONArray();
        for (int i = 0; i < saved.length(); i++) {
          JSONObject o = saved.optJSONObject(i);
          if (o == null) continue;
          if (!o.optBoolean("net", false) && !StringsKt.startsWith(o.optString("path"), "smb://", true)) {
            String path = o.optString("path");
            boolean onVolume = false;
            for (String root : roots) {
              if (StringsKt.startsWith(path, root, false)) {
                onVolume = true;
                break;
              }
            }
            // An entry is kept if its path is under no mounted root (its drive is absent) or its
            // file was listed. An entry under a mounted root whose file is gone is dropped.
            if (!onVolume || seen.contains(path)) kept.put(o);
            // Off-volume .ts entries are still listed, through missingEntry, so recordings on an
            // unplugged drive stay visible.
            if (!onVolume && StringsKt.endsWith(path, ".ts", false)) {
              local.add(RecordingStorage.missingEntry(path, o));
            }
            continue;
          }
          kept.put(o);
        }
        // Rewrites only when something was dropped. It writes a temporary file and renames it over
        // recordings.json, so the file is replaced in one step rather than written in place.
        if (kept.length() != saved.length()) {
          try {
            RecordingStorage.writeRecordings(context, kept);
          } catch (Throwable ignored) { }
        }
        // Sorted while still under the lock, before the network entries are added.
        if (local.size() > 1) Collections.sort(local, new SortComparator());
      }
      ArrayList<JSONObject> all = new ArrayList<>(local);
      if (withNetwork) {
        Context app = getContext().getApplicationContext();
        UserProfile profile = RecordingStorage.loadProfile(app);
        ArrayList<UploadState> uploads = RecordingMonitor.activeUploads(app);
        // Pending uploads mean the monitor must be running for them to progress.
        if (!uploads.isEmpty()) RecordingMonitor.ensureStarted(app);
        Collection<JSONObject> remote;
        // With no profile and no uploads there is nothing remote to list, and no network call is
        // made.
        if (profile == null && uploads.isEmpty()) {
          remote = Collections.emptyList();
        } else {
          ArrayList<JSONObject> netEntries = RecordingStorage.netEntries(app);
          // byId matches uploads to saved entries. byLowerPath matches share listing names
          // case-insensitively. In both maps, later duplicates overwrite earlier ones.
          LinkedHashMap<String, JSONObject> byId = new LinkedHashMap<>();
          for (JSONObject o : netEntries) byId.put(o.optString("id"), o);
          LinkedHashMap<String, JSONObject> byLowerPath = new LinkedHashMap<>();
          for (JSONObject o : netEntries) byLowerPath.put(o.optString("path").toLowerCase(Locale.ROOT), o);
          LinkedHashMap<String, UploadState> uploadById = new LinkedHashMap<>();
          for (UploadState upload : uploads) uploadById.put(upload.job.id, upload);
          HashSet<String> listedIds = new HashSet<>();
          ArrayList<JSONObject> found = new ArrayList<>();
          List<NetFileEntry> files = null;
          if (profile != null) {
            NetStatus status = NetStatusCache.get(profile.key());
            // Skip the listing only while the host is known to be down.
            if (status == null || status.reachable || System.currentTimeMillis() - status.checkedAt >= 15000L) {
              // Waits at most 4 s for the listing. A timeout leaves the cached status untouched,
              // an execution failure records the host as unreachable, and success records it as
              // reachable. In every failure case files stays null, so nothing below prunes
              // entries.
              Future<?> future = NetRecordings.executor.submit(new NetScanTask(app));
              try {
                @SuppressWarnings("unchecked")
                List<NetFileEntry> got = (List<NetFileEntry>) future.get(4000L, TimeUnit.MILLISECONDS);
                NetStatusCache.record(profile.key(), true);
                files = got;
              } catch (TimeoutException e) {
                files = null;
              } catch (ExecutionException e) {
                NetStatusCache.record(profile.key(), false);
                files = null;
              } catch (Throwable t) {
                files = null;
              }
            }
          }
          if (profile != null && files != null) {
            String root = SmbPaths.root(profile);
            for (NetFileEntry file : files) {
              // Listing names are relative to the share folder; the full smb path is rebuilt to
              // find saved metadata.
              String fullPath = SmbPaths.path(profile, file.path);
              JSONObject meta = byLowerPath.get(fullPath.toLowerCase(Locale.ROOT));
              String id = meta != null ? meta.optString("id") : null;
              if (id != null && id.length() <= 0) id = null;
              UploadState upload = id != null ? uploadById.get(id) : null;
              String name = file.path;
              // Without saved metadata the full path serves as id. With a running upload for that
              // id, the shown size adds the upload's bytes to the file's current size.
              found.add(NetRecordings.entryJson(id == null ? fullPath : id, name, meta, fullPath,
                  StreamServer.playUrl(app, name), file.size + (upload != null ? upload.bytes : 0L),
                  file.modified, upload != null, profile.label));
              if (id != null) listedIds.add(id);
            }
            // The lowercased relative names are cached as lastListing under the profile key and
            // used for pruning below.
            ArrayList<String> lowerNames = new ArrayList<>(files.size());
            for (NetFileEntry file : files) lowerNames.add(file.path.toLowerCase(Locale.ROOT));
            Set<String> present = new LinkedHashSet<>(lowerNames);
            NetRecordings.lastListing = new Pair<>(profile.key(), present);
            // Forget saved network entries whose file is no longer on the share.
            synchronized (RecordingStorage.lock) {
              // An unreadable file reads as empty, which leaves kept equal in length, so the file
              // is not rewritten.
              JSONArray saved = RecordingStorage.readRecordings(app);
              JSONArray kept = new JSONArray();
              for (int i = 0; i < saved.length(); i++) {
                JSONObject o = saved.optJSONObject(i);
                if (o == null) continue;
                String path = o.optString("path");
                if (o.optBoolean("net", false) || StringsKt.startsWith(o.optString("path"), "smb://", true)) {
                  // Only network entries under this profile's root (case-insensitive prefix) are
                  // checked. Such an entry is dropped only if its name is absent from the listing
                  // and its id is neither recording nor uploading.
                  if (StringsKt.regionMatches(path, 0, root, 0, root.length(), true)) {
                    String relative = path.substring(root.length()).toLowerCase(Locale.ROOT);
                    if (!present.contains(relative)) {
                      String id = o.optString("id");
                      if (!RecordingService.recordings.containsKey(id) && !uploadById.containsKey(id)) continue;
                    }
                  }
                }
                kept.put(o);
              }
              // Same replace-by-rename as for local entries, under the same lock.
              if (kept.length() != saved.length()) {
                try {
                  RecordingStorage.writeRecordings(app, kept);
                } catch (Throwable ignored) { }
              }
            }
          }
          // Uploads still running that the listing did not show yet.
          String root = profile != null ? SmbPaths.root(profile) : null;
          // Uploads not matched by id in the listing are added. Their path comes from saved
          // metadata, else from the job's root plus its remote or default relative path.
          for (UploadState upload : uploads) {
            UploadJob job = upload.job;
            if (listedIds.contains(job.id)) continue;
            JSONObject meta = byId.get(job.id);
            String path = meta != null ? meta.optString("path") : null;
            if (path != null && path.length() <= 0) path = null;
            if (path == null) {
              String relative = job.remotePath;
              if (relative == null) relative = UploadPaths.defaultRelative(job);
              path = job.root + relative;
            }
            // The profile label and a stream URL are used only for paths under the current root. A
            // stream URL also needs a known remotePath; otherwise playUrl is empty. Size adds both
            // byte counts, and the modification time is now.
            boolean underRoot = root != null && StringsKt.regionMatches(path, 0, root, 0, root.length(), true);
            String label = underRoot ? profile.label : job.label;
            String playUrl;
            if (underRoot && job.remotePath != null) {
              playUrl = StreamServer.playUrl(app, job.remotePath);
            } else {
              playUrl = "";
            }
            found.add(NetRecordings.entryJson(job.id, StringsKt.substringAfterLast(path, '/', path), meta, path, playUrl,
                job.bytes + upload.bytes, System.currentTimeMillis(), true, label));
          }
          remote = found;
        }
        all.addAll(remote);
        // The merged list is sorted again, in the same order as the local-only one.
        if (all.size() > 1) Collections.sort(all, new SortComparator());
      }
      JSONArray recordings = new JSArray();
      for (JSONObject o : all) recordings.put(o);
      JSObject out = new JSObject();
      out.put("recordings", recordings);
      out.put("volumes", volumesJson());
      return out;
    } catch (Throwable t) {
      // Rethrows any failure, including JSONException, unchecked. Callers in async turn it into a
      // reject; in list() it propagates out of the plugin method.
      throw sneakyThrow(t);
    }
  }

  /**
   * Free and total bytes are reported only for a successful probe; the reason is added whenever it
   * is set.
   */
  public final JSObject testJson(ProbeResult result) {
    JSObject out = new JSObject();
    out.put("ok", result.ok);
    String reason = result.reason;
    if (reason != null) out.put("reason", reason);
    if (result.ok) {
      out.put("freeBytes", result.freeBytes);
      out.put("totalBytes", result.totalBytes);
    }
    return out;
  }

  /**
   * Lists every local volume, then, when a network folder is configured, one "net" entry built
   * from the cached reachability and space figures.
   */
  public final JSArray volumesJson() {
    JSArray result = new JSArray();
    Context context = getContext();
    for (VolumeInfo volume : RecordingStorage.volumes(context)) {
      JSObject o = new JSObject();
      o.put("id", volume.id);
      o.put("label", volume.label);
      o.put("removable", volume.removable);
      o.put("writable", volume.writable);
      o.put("freeBytes", volume.freeBytes());
      o.put("totalBytes", volume.totalBytes());
      result.put(o);
    }
    UserProfile profile = RecordingStorage.loadProfile(context);
    JSObject net = null;
    if (profile != null) {
      NetStatus status = NetStatusCache.get(profile.key());
      // The probe is refreshed only when there is no status or it is 60 s or older; otherwise the
      // cached figures are used as they are.
      if (status == null || System.currentTimeMillis() - status.checkedAt >= 60000L) {
        // Share one probe between callers; wait for it briefly.
        Future<?> refresh;
        // Under NetStatusCache.lock, concurrent callers reuse one unfinished probe instead of each
        // starting one.
        synchronized (NetStatusCache.lock) {
          Future<?> running = NetStatusCache.pending;
          if (running != null && !running.isDone()) {
            refresh = running;
          } else {
            refresh = NetStatusCache.executor.submit(new ProbeTask(context.getApplicationContext()));
            NetStatusCache.pending = refresh;
          }
        }
        try {
          // Waits at most 2 s. On timeout or failure the status is read again and may still be
          // stale or null.
          refresh.get(2000L, TimeUnit.MILLISECONDS);
        } catch (Throwable ignored) { }
        status = NetStatusCache.get(profile.key());
      }
      net = new JSObject();
      net.put("id", "net");
      net.put("label", profile.label);
      net.put("removable", false);
      // An unknown status reports zero space and reachable false.
      net.put("freeBytes", status != null ? status.freeBytes : 0L);
      net.put("totalBytes", status != null ? status.totalBytes : 0L);
      net.put("network", true);
      net.put("writable", true);
      net.put("reachable", status != null && status.reachable);
    }
    if (net != null) result.put(net);
    return result;
  }

  @PluginMethod
  public void active(PluginCall call) {
    // What's recording right now.
    JSONArray jobs = new JSArray();
    // Only unfinished entries are reported; the name falls back to the recording file's name.
    for (RecordingEntry e : RecordingService.recordings.values()) {
      if (e.finished) continue;
      JSObject o = new JSObject();
      o.put("id", e.id);
      o.put("channel", e.channel);
      String nm = e.name != null ? e.name : e.file.getName();
      o.put("name", TextUtils.displayName(nm));
      o.put("startedAt", e.startedAt);
      o.put("endsAt", e.endsAt);
      o.put("bytes", e.bytes);
      jobs.put(o);
    }
    JSObject out = new JSObject();
    out.put("jobs", jobs);
    call.resolve(out);
  }

  @PluginMethod
  public void clearMissed(PluginCall call) {
    // Removes the stored missed list, so scheduled() then reports no missed slots.
    getContext().getApplicationContext().getSharedPreferences("tronix_rec_schedule", 0).edit().remove("missed").apply();
    call.resolve();
  }

  @PluginMethod
  public void clearNetworkFolder(PluginCall call) {
    async(call, new PluginAction(this, call));
  }

  @PluginMethod
  public void findComputers(PluginCall call) {
    // Start LAN network discovery.
    async(call, new FindComputersTask(call));
  }

  @PluginMethod
  public void getNetworkFolder(PluginCall call) {
    // The stored password is never put in the reply.
    UserProfile p = RecordingStorage.loadProfile(getContext());
    if (p == null) {
      JSObject none = new JSObject();
      none.put("configured", false);
      call.resolve(none);
      return;
    }
    JSObject out = new JSObject();
    out.put("configured", true);
    String host = p.host;
    // Example: host fe80::1 on port 139 is shown as "[fe80::1]:139", while on the default port 445
    // the bare host is shown.
    String shown = StringsKt.contains(host, ':', false) ? "[" + host + "]" : host; // IPv6 needs brackets before a port
    out.put("host", p.port != 445 ? shown + ":" + p.port : host);
    out.put("share", p.share);
    out.put("folder", p.folder);
    String dom = p.domain;
    String usr = p.user;
    out.put("user", dom.length() != 0 ? dom + "\\" + usr : usr);
    out.put("label", p.label);
    call.resolve(out);
  }

  @PluginMethod
  public void getVolumes(PluginCall call) {
    // Without a network folder no probe can be needed, so the answer is built on the calling
    // thread.
    if (RecordingStorage.loadProfile(getContext()) == null) {
      JSObject out = new JSObject();
      out.put("volumes", volumesJson());
      call.resolve(out);
      return;
    }
    // A network folder may need a probe, so answer from a worker.
    async(call, new PluginAction(call, this, 1));
  }

  @PluginMethod
  public void list(PluginCall call) {
    Context ctx = getContext();
    // A profile or an active monitor means listJson may wait up to 4 s on the network, so those
    // cases go to the worker pool.
    if (RecordingStorage.loadProfile(ctx) == null && !RecordingMonitor.isActive(getContext())) {
      // Local only: answer directly.
      call.resolve(listJson(false));
      return;
    }
    async(call, new PluginAction(call, this, 2));
  }

  @PluginMethod
  public void openAlarmSettings(PluginCall call) {
    // Android 12+: exact alarms are a special grant. Send the user to the toggle.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      JSObject r = new JSObject();
      r.put("opened", false);
      call.resolve(r);
      return;
    }
    // With no activity, the start needs FLAG_ACTIVITY_NEW_TASK because it comes from a
    // non-activity context.
    Context ctx = getActivity();
    Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
        .setData(Uri.parse("package:" + getContext().getPackageName()));
    try {
      if (ctx != null) ctx.startActivity(i); else getContext().startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      JSObject r = new JSObject();
      r.put("opened", true);
      call.resolve(r);
    } catch (Throwable t) {
      JSObject r = new JSObject();
      r.put("opened", false);
      call.resolve(r);
    }
  }

  @PluginMethod
  public void remove(PluginCall call) {
    String path = call.getString("path", null);
    if (path == null || path.isBlank()) {
      call.reject("path required");
      return;
    }
    if (StringsKt.startsWith(path, "smb://", true)) {
      async(call, new SmbRemoveTask(this, path, call));
      return;
    }
    File f = new File(path);
    // Only the app's own recordings, never arbitrary storage.
    if (!RecordingStorage.isInVolume(getContext(), f)) {
      call.reject("Recording not found");
      return;
    }
    // Never delete a file that's still being written.
    Collection<RecordingEntry> active = RecordingService.recordings.values();
    for (RecordingEntry e : active) {
      if (e.finished) continue;
      if (e.file.getAbsolutePath().equals(f.getAbsolutePath())) {
        call.reject("Stop the recording before deleting it");
        return;
      }
    }
    // A file that is already missing counts as deleted and the call resolves.
    if (f.exists() && !f.delete()) {
      call.reject("Could not delete");
      return;
    }
    call.resolve();
  }

  @PluginMethod
  public void rename(PluginCall call) throws JSONException {
    String path = call.getString("path", null);
    String name = call.getString("name", null);
    if (path == null || path.isBlank() || name == null || name.isBlank()) {
      call.reject("path and name required");
      return;
    }
    if (StringsKt.startsWith(path, "smb://", true)) {
      async(call, new SmbRenameTask(call, this, path, name));
      return;
    }
    File f = new File(path);
    if (!f.exists() || !RecordingStorage.isInVolume(getContext(), f)) {
      call.reject("Recording not found");
      return;
    }
    // Never rename a file that's still being written.
    for (RecordingEntry e : RecordingService.recordings.values()) {
      if (!e.finished && e.file.getAbsolutePath().equals(f.getAbsolutePath())) {
        call.reject("Stop the recording before renaming it");
        return;
      }
    }
    // Compares the sanitized name, so a request that only differs in characters sanitize changes
    // is treated as no change.
    String safe = RecordingStorage.sanitize(name);
    if (safe.equals(f.getName())) {
      // Nothing to do — already this name.
      JSObject out = new JSObject();
      out.put("path", f.getAbsolutePath());
      call.resolve(out);
      return;
    }
    // The new file stays in the same directory; an existing file of that name is never
    // overwritten.
    File dest = new File(f.getParentFile(), safe);
    if (dest.exists()) { call.reject("A recording with that name already exists"); return; }
    if (!f.renameTo(dest)) { call.reject("Could not rename"); return; }

    // Repoint the persisted entry so the list follows the new file.
    Context context = getContext();
    // Every saved entry with the old path is updated and the file is written back under the lock,
    // so a concurrent listJson does not drop the entry as missing.
    synchronized (RecordingStorage.lock) {
      JSONArray arr = RecordingStorage.readRecordings(context);
      for (int i = 0; i < arr.length(); i++) {
        JSONObject o = arr.optJSONObject(i);
        if (o != null && o.optString("path").equals(f.getAbsolutePath())) {
          o.put("path", dest.getAbsolutePath());
        }
      }
      RecordingStorage.writeRecordings(context, arr);
    }
    JSObject out = new JSObject();
    out.put("path", dest.getAbsolutePath());
    out.put("name", TextUtils.displayName(dest.getName()));
    out.put("playUrl", Uri.fromFile(dest).toString());
    call.resolve(out);
  }

  @PluginMethod
  public void saveNetworkFolder(PluginCall call) {
    // Invalid input resolves with ok false and a reason instead of rejecting, so the form can show
    // the error.
    Pair<NetFolderConfig, String> r = netArgs(call);
    NetFolderConfig cfg = r.getFirst();
    String err = r.getSecond();
    if (cfg == null) {
      JSObject out = new JSObject();
      out.put("ok", false);
      out.put("reason", err != null ? err : "error");
      call.resolve(out);
      return;
    }
    async(call, new NetFolderTask(cfg, call, this));
  }

  /**
   * Reads and checks the network folder fields of the call. Returns the config and no
   * error, or no config and the reason the input was rejected.
   */
  private Pair<NetFolderConfig, String> netArgs(PluginCall call) {
    String hostRaw = call.getString("host", null);
    String hostNorm = hostRaw != null ? StringsKt.trim((CharSequence) hostRaw).toString() : null;
    if (hostNorm == null) hostNorm = "";
    if (StringsKt.startsWith(hostNorm, "smb://", true)) hostNorm = hostNorm.substring(6);
    String hp = StringsKt.trimStart(hostNorm, '\\', '/');
    int cut = -1;
    for (int i = 0; i < hp.length(); i++) {
      char c = hp.charAt(i);
      if (c == '/' || c == '\\') {
        cut = i;
        break;
      }
    }
    if (cut >= 0) hp = hp.substring(0, cut);
    HostPort target = null;
    // Each failed check breaks out of this block with target still null, which returns
    // "unreachable".
    parse: {
      if (hp.length() == 0) break parse;
      int port;
      // Example: "[fe80::1]:139" gives host fe80::1 and port 139; "[fe80::1]" alone gives port
      // 445. Text after the bracket that does not start with ":" is refused.
      if (StringsKt.startsWith(hp, "[", false)) {
        // Bracketed IPv6, optionally followed by :port.
        int rb = StringsKt.indexOf(hp, ']', 0, false);
        if (rb < 0) break parse;
        String inner = hp.substring(1, rb);
        String after = hp.substring(rb + 1);
        if (after.length() > 0) {
          if (!StringsKt.startsWith(after, ":", false)) break parse;
          Integer p = StringsKt.toIntOrNull(after.substring(1), 10);
          if (p == null) break parse;
          port = p;
        } else {
          port = 445;
        }
        Regex ipv6 = SmbPaths.ipv6Pattern;
        // The text inside the brackets must match the IPv6 pattern and contain a colon.
        if (!ipv6.matches(inner) || !StringsKt.contains(inner, ':', false)) break parse;
        hp = inner;
      } else {
        int colons = 0;
        for (int i = 0; i < hp.length(); i++) {
          if (hp.charAt(i) == ':') colons++;
        }
        // More than one colon is read as a bare IPv6 address, always on port 445; a custom port
        // with IPv6 needs brackets.
        if (colons > 1) {
          // Bare IPv6 without a port.
          if (!SmbPaths.ipv6Pattern.matches(hp)) break parse;
          port = 445;
        } else {
          // A host name or IPv4 address with an optional :port; a host containing ".." is refused.
          int colon = StringsKt.indexOf(hp, ':', 0, false);
          String h = colon >= 0 ? hp.substring(0, colon) : hp;
          if (colon >= 0) {
            Integer p = StringsKt.toIntOrNull(hp.substring(colon + 1), 10);
            if (p == null) break parse;
            port = p;
          } else {
            port = 445;
          }
          if (!SmbPaths.hostPattern.matches(h) || StringsKt.contains(h, "..", false)) break parse;
          hp = h;
        }
      }
      // Ports outside 1..65535 leave target null.
      if (1 <= port && port < 65536) target = new HostPort(hp, port);
    }
    if (target == null) {
      return new Pair<>(null, "unreachable");
    }
    String shareRaw = call.getString("share", null);
    // Trims whitespace, then slashes and backslashes, then whitespace again: "  /Media/ " becomes
    // "Media". The share must be 1 to 80 characters with no control or listed bad characters.
    String share = shareRaw != null
        ? StringsKt.trim((CharSequence) StringsKt.trim(StringsKt.trim((CharSequence) shareRaw).toString(), '\\', '/')).toString()
        : null;
    if (share == null) share = "";
    boolean shareOk = share.length() != 0 && share.length() <= 80;
    for (int i = 0; shareOk && i < share.length(); i++) {
      char c = share.charAt(i);
      if (c < 32 || StringsKt.indexOf(SmbPaths.badShareChars, c, 0, false) >= 0) shareOk = false;
    }
    if (!shareOk) return new Pair<>(null, "no_share");
    JSONObject data = call.getData();
    String folderRaw;
    // An absent or JSON-null folder takes the default name; any string given is normalized below.
    if (data.has("folder") && !data.isNull("folder")) {
      folderRaw = call.getString("folder", null);
    } else {
      folderRaw = null;
    }
    String folder;
    if (folderRaw != null) {
      folder = null;
      ArrayList<String> parts = new ArrayList<>();
      boolean ok = true;
      // Each segment is trimmed, then loses trailing dots and spaces: "TV/ Shows. /" becomes
      // "TV/Shows". Empty segments are dropped, and a segment such as "..." that trims to nothing
      // is dropped as well.
      for (String part : StringsKt.split(folderRaw, new char[]{'/', '\\'}, false, 0)) {
        String trimmed = StringsKt.trim((CharSequence) part).toString();
        String normalized = StringsKt.trimEnd(trimmed, '.', ' ');
        if (normalized.length() == 0) {
          // Empty segments are skipped; "." and ".." are refused.
          if (!".".equals(trimmed) && !"..".equals(trimmed)) continue;
          ok = false;
          break;
        }
        if (normalized.equals(".") || normalized.equals("..") || normalized.length() > 200) {
          ok = false;
          break;
        }
        for (int i = 0; i < normalized.length(); i++) {
          char c = normalized.charAt(i);
          if (c < 32 || StringsKt.indexOf(SmbPaths.badFolderChars, c, 0, false) >= 0) {
            ok = false;
            break;
          }
        }
        if (!ok) break;
        parts.add(normalized);
      }
      // More than 16 segments, or any refused segment, leaves folder null ("no_folder"). Only
      // separators give an empty folder, which is accepted.
      if (ok && parts.size() <= 16) folder = String.join("/", parts);
    } else {
      folder = "Tronix Recordings";
    }
    if (folder == null) return new Pair<>(null, "no_folder");
    // "DOMAIN\\user" or just "user".
    String userRaw = call.getString("user", null);
    String userNorm = userRaw != null ? StringsKt.trim((CharSequence) userRaw).toString() : null;
    if (userNorm == null) userNorm = "";
    // Splits on the first backslash only; the domain is empty when there is none.
    int bs = StringsKt.indexOf(userNorm, '\\', 0, false);
    String dom;
    String usr;
    if (bs < 0) {
      dom = "";
      usr = userNorm;
    } else {
      dom = StringsKt.trim((CharSequence) userNorm.substring(0, bs)).toString();
      usr = StringsKt.trim((CharSequence) userNorm.substring(bs + 1)).toString();
    }
    String pass;
    if (data.has("password") && !data.isNull("password")) {
      pass = call.getString("password", null);
    } else {
      pass = null;
    }
    // An explicit string, even an empty one, is used as given. The stored password is reused only
    // if host (ignoring case), port, domain and user all match the saved profile; otherwise pass
    // stays null.
    if (pass == null) {
      // No password sent: reuse the stored one when the account is unchanged.
      UserProfile keep = RecordingStorage.loadProfile(getContext());
      if (keep != null && keep.host.equalsIgnoreCase(target.host) && keep.port == target.port
          && StringsKt.equals(keep.domain, dom, true)
          && StringsKt.equals(keep.user, usr, true)) {
        Context ctx = getContext();
        // Reads the stored secret under secretLock; a failed read leaves pass null.
        synchronized (RecordingStorage.secretLock) {
          pass = null;
          try {
            pass = SecureValues.INSTANCE.read(ctx, "tronix-netfolder-pw");
          } catch (Throwable ignored) { }
        }
      }
    }
    String hostFinal = target.host;
    // The label is built from the accepted host and share, not from the raw input.
    String label = SmbPaths.label(hostFinal, share);
    UserProfile prof = new UserProfile(hostFinal, target.port, share, folder, dom, usr, label);
    return new Pair<>(new NetFolderConfig(prof, pass), null);
  }

  @PluginMethod
  public void schedule(PluginCall call) {
    String url = call.getString("url", null);
    if (url == null || url.isBlank()) { call.reject("url required"); return; }
    ScheduleSlot s = ScheduleParser.parse(call.getData());
    // A slot that cannot be parsed or whose end is not after its start is refused.
    if (s == null || s.end <= s.start) { call.reject("bad schedule"); return; }
    // lockAt is stored as whole milliseconds, with the fraction dropped.
    Double lockAt = call.getDouble("lockAt");
    if (lockAt != null) {
      getContext().getApplicationContext().getSharedPreferences("tronix_rec_schedule", 0).edit()
          .putLong("lock_at", (long) lockAt.doubleValue()).apply();
    }
    try {
      ScheduleManager.schedule(getContext(), s, url);
    } catch (IllegalArgumentException tooLate) {
      call.reject("too-late");
      return;
    } catch (Throwable t) {
      call.reject("Could not schedule (" + t.getClass().getSimpleName() + ")");
      return;
    }
    JSObject out = new JSObject();
    out.put("exactAlarms", ScheduleManager.canUseExactAlarms(getContext()));
    call.resolve(out);
    // The prompt comes after resolving, so the reply is not held up by it.
    askForNoticeOnce();
  }

  @PluginMethod
  public void scheduled(PluginCall call) throws JSONException {
    // List pending scheduled recordings.
    Double lockAt = call.getDouble("lockAt");
    if (lockAt != null) {
      getContext().getApplicationContext().getSharedPreferences("tronix_rec_schedule", 0).edit()
          .putLong("lock_at", (long) lockAt.doubleValue()).apply();
    }
    JSONArray out = new JSArray();
    List<ScheduleSlot> pending = ScheduleManager.listPending(getContext());
    // upcoming filters the pending slots against the current time before they are reported.
    for (ScheduleSlot s : ScheduleParser.upcoming(System.currentTimeMillis(), pending)) {
      JSONObject o = ScheduleParser.toJson(s);
      // Pads are reported in whole minutes by integer division: 90,000 ms gives 1.
      o.put("padBeforeMin", s.padBeforeMs / 60000L).put("padAfterMin", s.padAfterMs / 60000L);
      out.put(o);
    }
    // Slots that were missed.
    JSONArray missed = new JSArray();
    for (MissedItem m : ScheduleManager.listMissed(getContext())) {
      JSObject o = new JSObject();
      o.put("id", m.id);
      o.put("channel", m.channel);
      o.put("title", m.title);
      o.put("start", m.start);
      o.put("reason", m.reason);
      o.put("at", m.at);
      missed.put(o);
    }
    JSObject res = new JSObject();
    res.put("items", out);
    res.put("missed", missed);
    res.put("exactAlarms", ScheduleManager.canUseExactAlarms(getContext()));
    res.put("maxAtOnce", 2);
    call.resolve(res);
  }

  @PluginMethod
  public void start(PluginCall call) {
    String url = call.getString("url", null);
    String channel = call.getString("channel", null);
    // A blank channel becomes "Channel", and a missing file name falls back to the channel.
    if (channel == null || channel.isBlank()) channel = "Channel";
    String fileName = call.getString("fileName", null);
    if (fileName == null) fileName = channel;

    Integer minutes = call.getInt("durationMin");
    int durationMin = minutes != null ? minutes : 0;
    if (url == null || url.isBlank()) { call.reject("url required"); return; }

    // Example: 30 minutes becomes 1,800,000 ms, computed in long arithmetic. Zero or a negative
    // value passes 0.
    RecordingStorage result = RecordingNotifier.startRecording(
        durationMin > 0 ? durationMin * 60000L : 0L,
        getContext(),
        url,
        channel,
        fileName,
        call.getString("volumeId", null),
        null,
        false
    );
    // Any result that is not a FailureResult is cast to StartResult.
    if (result instanceof FailureResult) {
      call.reject(((FailureResult) result).message);
      return;
    }
    StartResult ok = (StartResult) result;
    JSObject out = new JSObject();
    out.put("id", ok.id);
    out.put("name", ok.name);
    out.put("volumeLabel", ok.volumeLabel);
    call.resolve(out);
    askForNoticeOnce();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // An unknown id, or no recordings at all, resolves without action; no id means stop
    // everything.
    String id = call.getString("id", null);
    if (id != null && RecordingService.recordings.get(id) == null) {
      call.resolve();
      return;
    }
    if (RecordingService.recordings.isEmpty()) {
      call.resolve();
      return;
    }
    // Route through the service so the notification clears and cleanup runs.
    Intent i = new Intent(getContext(), RecordingService.class)
        .setAction("live.tronix.tv.dvr.RECORD_STOP");
    if (id != null) i.putExtra("id", id);
    try {
      // If starting the service throws, the matching entries are stopped in this process instead,
      // and the call still resolves.
      getContext().startService(i);
    } catch (Throwable t) {
      // The service couldn't be started; stop the jobs directly.
      if (id == null) {
        for (RecordingEntry e : RecordingService.recordings.values()) {
          e.stop(null);
        }
      } else {
        RecordingEntry e = RecordingService.recordings.get(id);
        if (e != null) e.stop(null);
      }
    }
    call.resolve();
  }

  @PluginMethod
  public void testNetworkFolder(PluginCall call) {
    Pair<NetFolderConfig, String> r = netArgs(call);
    NetFolderConfig cfg = r.getFirst();
    String err = r.getSecond();
    if (cfg == null) {
      JSObject out = new JSObject();
      out.put("ok", false);
      out.put("reason", err != null ? err : "error");
      call.resolve(out);
      return;
    }
    // Uses the same validation and early ok-false reply as saveNetworkFolder before the worker
    // runs.
    async(call, new NetFolderTask(call, this, cfg));
  }

  @PluginMethod
  public void unschedule(PluginCall call) throws JSONException {
    String id = call.getString("id", null);
    if (id == null || id.isBlank()) {
      call.reject("id required");
      return;
    }
    // Resolves after cancel returns, without checking whether the id existed.
    ScheduleManager.cancel(getContext(), id);
    call.resolve();
  }

  private void registerVolumeCallback() {
    // Android 11+: fires on mount/state-change without waiting for a broadcast.
    try {
      // With no StorageManager the method returns early and volumeCallback stays null.
      Object sm = getContext().getSystemService(Context.STORAGE_SERVICE);
      if (!(sm instanceof StorageManager)) sm = null;
      StorageManager smT = (StorageManager) sm;
      if (smT == null) return;
      VolumeChangeCallback cb = new VolumeChangeCallback(this);
      // Callbacks arrive on the main executor.
      smT.registerStorageVolumeCallback(getContext().getMainExecutor(), cb);
      volumeCallback = cb;
    } catch (Throwable t) {
      LogHelper.warn("No volume callback (", t.getClass().getSimpleName(), ")", TAG);
    }
  }

  private void unregisterVolumeCallback() {
    // Only a callback that was actually registered is unregistered; the field is cleared in every
    // case.
    StorageVolumeCallback cb = (volumeCallback instanceof StorageVolumeCallback)
        ? (StorageVolumeCallback) volumeCallback : null;
    if (cb == null) return;
    try {
      Object sm = getContext().getSystemService(Context.STORAGE_SERVICE);
      if (!(sm instanceof StorageManager)) sm = null;
      StorageManager smT = (StorageManager) sm;
      if (smT != null) smT.unregisterStorageVolumeCallback(cb);
    } catch (Throwable ignored) { }
    volumeCallback = null;
  }

  /**
   * Each call cancels the pending emit and restarts the 600 ms wait. For example, five events
   * within 100 ms produce one update about 600 ms after the last.
   */
  public final void volumesChangedSoon() {
    // Coalesce bursts of storage events into one update.
    main.removeCallbacks(emitVolumes);
    main.postDelayed(emitVolumes, 600L);
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T has no effect at run time, so the original throwable is thrown unchanged. The
    // RuntimeException return type only lets callers write throw sneakyThrow(t); the method never
    // returns.
    throw (T) thrown;
  }
}
