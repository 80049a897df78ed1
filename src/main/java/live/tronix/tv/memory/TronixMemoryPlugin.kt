/*
 * Answers a Capacitor bridge with readings of device memory, storage and launchable apps, and with
 * actions that kill background processes, clear this app's caches and open settings screens. Every
 * plugin method hands its work to the single io thread and answers its PluginCall from there, or
 * from the UI thread for activity and WebView work. App discovery runs from launchableApps through
 * MemoryPolicy filters into ordered, which ranks by usage events and daily stats only when usage
 * access is granted. Actions that name a package first check it against listedNow, so only apps
 * the list itself would show can be closed or opened in settings.
 */
package live.tronix.tv.memory

import android.Manifest
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.usage.StorageStatsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.StatFs
import android.os.storage.StorageManager
import android.provider.Settings
import android.util.Base64
import android.util.Log
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import memory.AppInfo
import memory.MemoryPolicy
import memory.ProtectedPackages
import memory.RankedApp
import memory.UsageEvent
import memory.UsageKind

/**
 * Reads memory, storage and the listed apps, entirely on the device.
 *
 * When asked, it closes background apps and clears this app's cache, then reports what
 * actually changed.
 */
@CapacitorPlugin(name = "TronixMemory")
class TronixMemoryPlugin : Plugin() {

	// One background worker, off the UI thread. The thread is a daemon so it can never keep
	// the process alive on its own.
	private val io = Executors.newSingleThreadExecutor { r ->
		Thread(r, TAG).apply { isDaemon = true }
	}

	override fun handleOnDestroy() {
		io.shutdown()
		super.handleOnDestroy()
	}

	// ----------------------------------------------------------------------
	// Reads
	// ----------------------------------------------------------------------

	@PluginMethod
	fun listApps(call: PluginCall) {
		io.execute {
			try {
				val usage = usageGranted()
				val pm = context.packageManager
				// Per-app sizes are only read when usage access is granted.
				val storageStats = if (usage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// runCatching turns a missing or failing service into null, which only drops
					// the size fields below rather than failing the whole list.
					runCatching { context.getSystemService(StorageStatsManager::class.java) }.getOrNull()
				} else null

				val apps = JSArray()
				// Rows keep the order from ordered, so with usage access the most recent apps come
				// first; only the first 80 are sent, and icons only for indexes 0 to 59.
				ordered(usage).take(MAX_LISTED).forEachIndexed { index, ranked ->
					val pkg = ranked.app.packageName
					val o = JSObject()
					o.put("packageName", pkg)
					o.put("label", ranked.app.label)
					o.put("likelyRunning", ranked.likelyRunning)
					// With no usage time the key is left out entirely rather than sent as null.
					ranked.lastUsed?.let { o.put("lastUsed", it) }
					if (index < MAX_ICONS) iconOf(pm, pkg)?.let { o.put("icon", it) }
					// The SDK check is repeated so the API 26 call stays inside a version guard; a
					// failure for one package only skips that app's three size fields.
					if (storageStats != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						runCatching {
							val stats = storageStats.queryStatsForPackage(
								StorageManager.UUID_DEFAULT,
								pkg,
								android.os.Process.myUserHandle(),
							)
							o.put("cacheBytes", stats.cacheBytes)
							o.put("appBytes", stats.appBytes)
							o.put("dataBytes", stats.dataBytes)
						}
					}
					apps.put(o)
				}

				val r = JSObject()
				r.put("apps", apps)
				r.put("usage", usage)
				// Sent on the same epoch-millisecond clock as each row's lastUsed.
				r.put("now", System.currentTimeMillis())
				call.resolve(r)
			} catch (t: Throwable) {
				// Only the exception's class name is logged, never its message.
				Log.w(TAG, "list failed (${t.javaClass.simpleName})")
				call.reject("Could not list apps", "FAILED")
			}
		}
	}

	@PluginMethod
	fun info(call: PluginCall) {
		io.execute {
			try {
				val r = memoryNow()
				val sdk = Build.VERSION.SDK_INT
				// True only below API 34, the same gate closeBackgroundApps and closeApp apply.
				r.put("supported", sdk < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
				r.put("sdk", sdk)
				val granted = usageGranted()
				val canAsk = usageIntent() != null
				// Usage access has three states: granted when usageGranted holds, ask when some
				// usage-access screen resolves, otherwise unavailable.
				r.put("usage", if (granted) "granted" else if (canAsk) "ask" else "unavailable")
				r.put("storageScreen", storageIntent() != null)
				// Storage figures are useful but must never sink the main figures above.
				runCatching {
					// availableBytes counts only the blocks an app may use, so it can be lower
					// than the raw free space of the volume holding filesDir.
					val stat = StatFs(context.filesDir.absolutePath)
					r.put("storageFree", stat.availableBytes)
					r.put("storageTotal", stat.totalBytes)
				}
				call.resolve(r)
			} catch (t: Throwable) {
				Log.w(TAG, "info failed (${t.javaClass.simpleName})")
				call.reject("Figures unavailable", "UNAVAILABLE")
			}
		}
	}

	// ----------------------------------------------------------------------
	// Actions
	// ----------------------------------------------------------------------

	@PluginMethod
	fun closeBackgroundApps(call: PluginCall) {
		io.execute {
			try {
				// Closing other apps is only offered below Android 14.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					// On API 34 and up this resolves rather than rejects, with zero counts and one
					// memory reading as both before and after, so the reply keeps the same shape
					// with supported false.
					val now = memoryNow()
					val r = JSObject()
					r.put("closed", 0)
					r.put("before", now)
					r.put("after", now)
					r.put("supported", false)
					r.put("freed", JSArray())
					r.put("restClosed", 0)
					r.put("restBytes", 0)
					call.resolve(r)
					return@execute
				}
				// totalMem is read once; the before object pairs it with the availBefore that
				// closeAll reports.
				val totalMem = memoryInfo().totalMem
				// Packages reach closeAll in the order ordered returns, which differs with and
				// without usage access.
				val ranked = ordered(usageGranted())
				val labelById = ranked.associate { it.app.packageName to it.app.label }

				val manager = activityManager()
				val result = MemoryPolicy.closeAll(
					ranked.map { it.app.packageName },
					{ killQuietly(manager, it) },
					{ memoryInfo().availMem },
					{ Thread.sleep(it) },
				)

				val freed = JSArray()
				result.freed.forEach { closed ->
					val row = JSObject()
					row.put("packageName", closed.packageName)
					// A package with no label in the map falls back to its package name.
					row.put("label", labelById[closed.packageName] ?: closed.packageName)
					row.put("bytes", closed.bytes)
					freed.put(row)
				}

				val before = JSObject()
				before.put("availMem", result.availBefore)
				before.put("totalMem", totalMem)

				val r = JSObject()
				r.put("closed", result.closed)
				r.put("before", before)
				// A fresh reading taken after closeAll has returned.
				r.put("after", memoryNow())
				r.put("supported", true)
				r.put("freed", freed)
				r.put("restClosed", result.restClosed)
				r.put("restBytes", result.restBytes)
				call.resolve(r)
			} catch (t: Throwable) {
				Log.w(TAG, "close failed (${t.javaClass.simpleName})")
				call.reject("Could not close background apps", "FAILED")
			}
		}
	}

	@PluginMethod
	fun closeApp(call: PluginCall) {
		// Read on the calling thread before work is queued; a missing argument becomes null and is
		// rejected below.
		val packageName = call.getString("packageName", null)
		io.execute {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					// Unlike closeBackgroundApps, the single-app form rejects on API 34 and up.
					call.reject("Android does not allow it here", "UNSUPPORTED")
					return@execute
				}
				// Only ever an app Tronix itself lists, never an arbitrary package string
				// from the bridge.
				if (packageName == null || !MemoryPolicy.isListed(packageName, listedNow())) {
					call.reject("Not an app Tronix lists", "NOT_LISTED")
					return@execute
				}
				val manager = activityManager()
				// The same closeAll path with a one-item list; closed is true when the count is
				// above zero, and bytes come from the first freed row, else 0.
				val result = MemoryPolicy.closeAll(
					listOf(packageName),
					{ killQuietly(manager, it) },
					{ memoryInfo().availMem },
					{ Thread.sleep(it) },
				)
				val r = JSObject()
				r.put("closed", result.closed > 0)
				r.put("bytes", result.freed.firstOrNull()?.bytes ?: 0L)
				r.put("after", memoryNow())
				call.resolve(r)
			} catch (t: Throwable) {
				Log.w(TAG, "close one failed (${t.javaClass.simpleName})")
				call.reject("Could not close the app", "FAILED")
			}
		}
	}

	@PluginMethod
	fun clearCache(call: PluginCall) {
		io.execute {
			try {
				// Reported from what was actually freed, measured before and after.
				val sourceDirs = listOfNotNull(context.cacheDir, context.externalCacheDir)
				// WebView folders are measured but never deleted here; they are only emptied
				// through WebView.clearCache on the UI thread.
				val folders = sourceDirs + webViewCacheFolders()
				// This is the total before deletion; it becomes the freed figure only once
				// remaining is subtracted.
				val freedBytes = folders.sumOf { sizeOf(it) }
				sourceDirs.forEach { dir ->
					dir.listFiles()?.forEach { child ->
						val name = child.name
						// Only top-level children are matched; blank, dot entries and names in
						// KEEP_CACHE are left in place.
						if (name.isBlank() || name == "." || name == ".." || name in ProtectedPackages.KEEP_CACHE) {
							return@forEach
						}
						// A failed delete is ignored; whatever stays is counted in remaining and
						// lowers the reported figure.
						runCatching { child.deleteRecursively() }
					}
				}

				// WebView's cache is cleared on the UI thread; the reply waits up to three
				// seconds for it.
				val latch = CountDownLatch(1)
				val active = activity
				// With no activity the latch is released at once, so the wait below returns
				// immediately.
				if (active == null) {
					latch.countDown()
				} else {
					active.runOnUiThread {
						try {
							// The true argument also removes WebView's disk cache files, not just
							// memory.
							bridge?.getWebView()?.clearCache(true)
						} catch (_: Throwable) {
						} finally {
							// Counting down in finally releases the waiting io thread even when
							// clearCache throws.
							latch.countDown()
						}
					}
				}
				// The await result is ignored: after three seconds measuring goes ahead whether or
				// not the UI task ran.
				latch.await(3, TimeUnit.SECONDS)
				// Give the disk a beat to settle before measuring what is left.
				Thread.sleep(600)

				val remaining = folders.sumOf { sizeOf(it) }
				val r = JSObject()
				// Example: 12 MB before and 2 MB left reports 10 MB; if caches grew, say 5 MB to 6
				// MB, the clamp reports 0 instead of a negative.
				r.put("freedBytes", (freedBytes - remaining).coerceAtLeast(0))
				call.resolve(r)
			} catch (t: Throwable) {
				Log.w(TAG, "clear failed (${t.javaClass.simpleName})")
				call.reject("Could not clear the cache", "FAILED")
			}
		}
	}

	// ----------------------------------------------------------------------
	// In-app hops - settings screens opened with intents
	// ----------------------------------------------------------------------

	@PluginMethod
	fun openUsageAccess(call: PluginCall) {
		// With no resolvable usage screen the list is empty and open resolves with opened false.
		io.execute { open(call, usageIntent()?.let { listOf(it) }.orEmpty()) }
	}

	@PluginMethod
	fun openAppSettings(call: PluginCall) {
		val packageName = call.getString("packageName", null)
		io.execute {
			// Any exception while checking counts as not listed; the null test after it also lets
			// packageName be used as a String below.
			val listed = runCatching { MemoryPolicy.isListed(packageName, listedNow()) }.getOrDefault(false)
			if (!listed || packageName == null) {
				call.reject("Not an app Tronix lists", "NOT_LISTED")
				return@execute
			}
			// The app's own details screen is tried first, then the general applications list if
			// the first cannot start.
			open(
				call,
				listOf(
					Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)),
					Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS),
				),
			)
		}
	}

	@PluginMethod
	fun openStorageSettings(call: PluginCall) {
		io.execute { open(call, storageIntent()?.let { listOf(it) }.orEmpty()) }
	}

	// ----------------------------------------------------------------------
	// Memory and closing
	// ----------------------------------------------------------------------

	/** Asks Android to stop an app's background processes; false where that is refused.	*/
	fun killQuietly(manager: ActivityManager, packageName: String): Boolean {
		// killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission; a
		// SecurityException becomes false. True only means the request was accepted, not that
		// memory dropped.
		return try {
			manager.killBackgroundProcesses(packageName)
			true
		} catch (e: SecurityException) {
			false
		}
	}

	/**
	 * Each call builds and fills a new MemoryInfo, so repeated calls, as from closeAll's memory
	 * callback, each see current figures.
	 */
	fun memoryInfo(): ActivityManager.MemoryInfo = ActivityManager.MemoryInfo()
		.also(activityManager()::getMemoryInfo)

	// ----------------------------------------------------------------------
	// Discovery and ordering
	// ----------------------------------------------------------------------

	/** Launchable apps, one entry per package.	*/
	private fun launchableApps(): List<AppInfo> {
		val pm = context.packageManager
		// LinkedHashMap keeps first-seen order and the first entry per package, so an app with
		// both phone and TV launcher activities appears once, from the LAUNCHER query.
		val byPackage = LinkedHashMap<String, AppInfo>()
		listOf(Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER).forEach { category ->
			activitiesFor(pm, Intent(Intent.ACTION_MAIN).addCategory(category)).forEach { info ->
				val app = info.activityInfo?.applicationInfo ?: return@forEach
				val pkg = app.packageName ?: return@forEach
				if (pkg in byPackage) return@forEach
				// Runs of whitespace collapse to one space; a blank or failing label falls back to
				// the package name, and long labels are cut to 60 characters.
				val label = runCatching { pm.getApplicationLabel(app) }.getOrNull()
					?.toString()
					?.replace(Regex("\\s+"), " ")
					?.trim()
					.orEmpty()
				byPackage[pkg] = AppInfo(
					pkg,
					if (label.isEmpty()) pkg else label.take(60),
					(app.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
				)
			}
		}
		return byPackage.values.toList()
	}

	@Suppress("DEPRECATION")
	private fun activitiesFor(pm: PackageManager, intent: Intent): List<ResolveInfo> {
		// API 33 takes ResolveInfoFlags, older versions the int form; both pass no filter flags.
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0L))
		} else {
			pm.queryIntentActivities(intent, 0)
		}
	}

	/** Packages of the home screens on this device.	*/
	private fun launchers(): Set<String> {
		val pm = context.packageManager
		val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
		val out = HashSet<String>()
		// Every activity answering HOME is added, not only the default one.
		activitiesFor(pm, intent).forEach { info ->
			info.activityInfo?.packageName?.let(out::add)
		}
		// The default home screen too.
		runCatching {
			@Suppress("DEPRECATION")
			val default = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
			default?.activityInfo?.packageName?.let(out::add)
		}
		return out
	}

	private fun memoryNow(): JSObject {
		val info = memoryInfo()
		val r = JSObject()
		r.put("availMem", info.availMem)
		r.put("totalMem", info.totalMem)
		r.put("lowMemory", info.lowMemory)
		return r
	}

	/**
	 * Rebuilt from the package manager on every call, with the real launcher set.
	 */
	private fun listedNow(): List<AppInfo> = MemoryPolicy.listable(launchableApps(), context.packageName, launchers())

	private fun ordered(usage: Boolean): List<RankedApp> {
		// Without usage access, listable with an empty launcher set is applied on top of
		// candidates.
		val apps = MemoryPolicy.candidates(launchableApps(), context.packageName, launchers())
		if (!usage) {
			// Without usage access there is no "likely running" signal and no last-used time.
			return MemoryPolicy.listable(apps, context.packageName, emptySet()).map {
				RankedApp(it, null, false)
			}
		}
		// A HashSet gives constant-time membership tests during the event walk.
		val packages = apps.map { it.packageName }.toHashSet()
		val nowMs = System.currentTimeMillis()
		val events = ArrayList<UsageEvent>()
		val lastUsedById = HashMap<String, Long>()
		try {
			val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
			// The last six hours.
			val windowStart = nowMs - 21_600_000L
			val query = usm.queryEvents(windowStart, nowMs)
			// One Event object is overwritten by each getNextEvent, so its fields are copied into
			// a UsageEvent at once.
			val event = UsageEvents.Event()
			var seen = 0
			// seen counts every event read, skipped ones included, so at most 50,000 are read
			// however few belong to listed apps.
			while (query.hasNextEvent() && seen < MAX_EVENTS) {
				query.getNextEvent(event)
				seen += 1
				val pkg = event.packageName ?: continue
				if (pkg !in packages) continue
				// Resumes count as foreground, pauses and stops as background; event types outside
				// these four are dropped.
				val kind = when (event.eventType) {
					UsageEvents.Event.ACTIVITY_RESUMED -> UsageKind.FOREGROUND
					UsageEvents.Event.ACTIVITY_PAUSED,
					UsageEvents.Event.ACTIVITY_STOPPED -> UsageKind.BACKGROUND
					UsageEvents.Event.FOREGROUND_SERVICE_START -> UsageKind.SERVICE_START
					UsageEvents.Event.FOREGROUND_SERVICE_STOP -> UsageKind.SERVICE_STOP
					else -> null
				}
				if (kind != null) {
					events += UsageEvent(pkg, kind, event.timeStamp)
				}
			}
			// Daily buckets overlapping the window can report a lastTimeUsed older than six hours;
			// restLast below drops those.
			val stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, windowStart, nowMs)
			for (stat in stats ?: emptyList()) {
				val pkg = stat.packageName ?: continue
				if (pkg !in packages) continue
				// A package can appear in several buckets; the latest lastTimeUsed wins.
				if (stat.lastTimeUsed > (lastUsedById[pkg] ?: 0L)) {
					lastUsedById[pkg] = stat.lastTimeUsed
				}
			}
		} catch (t: Throwable) {
			// Any failure here falls back to the same listing as without usage access: no times,
			// nothing marked running.
			return MemoryPolicy.listable(apps, context.packageName, emptySet()).map {
				RankedApp(it, null, false)
			}
		}

		// Timestamps at or below zero, or later than now, are dropped before ranking.
		val sane = events.filter { it.timestamp in 1..nowMs }
		val byPackage = sane.groupBy { it.packageName }
		val ranked = apps.map { app ->
			val pkgEvents = byPackage[app.packageName].orEmpty().sortedBy { it.timestamp }
			var serviceRunning = false
			var latestEvent: Long? = null
			for (event in pkgEvents) {
				latestEvent = maxOf(latestEvent ?: event.timestamp, event.timestamp)
				// A started service that has not stopped since counts as still doing work.
				when (event.kind) {
					UsageKind.SERVICE_START -> serviceRunning = true
					UsageKind.SERVICE_STOP -> serviceRunning = false
					else -> Unit
				}
			}
			// Only a stats time inside the six-hour window and not in the future is kept.
			val restLast = lastUsedById[app.packageName]?.takeIf { it in 1..nowMs && nowMs - it <= 21_600_000L }
			val lastTime = listOfNotNull(latestEvent, restLast).maxOrNull()
			// Used within the last hour.
			val recentlyEnough = lastTime != null && nowMs - lastTime <= 3_600_000L
			// Example: last used 40 minutes ago counts as likely running; 2 hours ago with no open
			// service does not, though the app still sorts among the used ones.
			RankedApp(app, lastTime, serviceRunning || recentlyEnough)
		}

		// Labels compare case-insensitively, so "apple" and "Banana" sort as a reader expects.
		val byLabel = compareBy<RankedApp, String>(String.CASE_INSENSITIVE_ORDER) { it.app.label }
		val used = ranked.filter { it.lastUsed != null }
		val recentFirst = compareByDescending<RankedApp> { it.lastUsed }.then(byLabel)
		// Apps with a time come first, newest first with ties broken by label, then apps without
		// one alphabetically.
		return used.sortedWith(recentFirst) +
			ranked.filter { it.lastUsed == null }.sortedWith(byLabel)
	}

	/** The usage-access settings screen, only where it can actually open.	*/
	private fun usageIntent(): Intent? {
		// The package-scoped form is tried first, then the plain action; if neither resolves the
		// result is null and info reports unavailable.
		Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, Uri.parse("package:${context.packageName}"))
			.takeIf(::resolves)?.let { return it }
		Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).takeIf(::resolves)?.let { return it }
		return null
	}

	/** Where this device keeps WebView's cache, relative to the app's data directory.	*/
	private fun webViewCacheFolders(): List<File> = listOfNotNull(context.dataDir)
		.flatMap { dataDir ->
			listOf(
				File(dataDir, "app_webview/Cache"),
				File(dataDir, "app_webview/Default/HTTP Cache"),
			)
		}
		.filter(File::isDirectory)

	/**
	 * Any exception, such as a missing service, counts as not granted.
	 */
	private fun usageGranted(): Boolean {
		return runCatching {
			val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
			val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.packageName)
			} else {
				@Suppress("DEPRECATION")
				appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.packageName)
			}
			when (mode) {
				AppOpsManager.MODE_ALLOWED -> true
				// MODE_DEFAULT defers to the granted permission.
				AppOpsManager.MODE_DEFAULT -> context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == android.content.pm.PackageManager.PERMISSION_GRANTED
				else -> false
			}
		}.getOrDefault(false)
	}

	/**
	 * The first storage settings screen this device can open: the manage-storage screen where
	 * it exists, then internal storage, then the main settings.
	 */
	private fun storageIntent(): Intent? {
		val actions = (
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
				listOf(StorageManager.ACTION_MANAGE_STORAGE)
			} else {
				emptyList()
			}
			) + listOf(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, Settings.ACTION_SETTINGS)
		// Each action is tested on a bare Intent; the first that resolves is returned as a fresh
		// Intent.
		val action = actions.firstOrNull { resolves(Intent(it)) } ?: return null
		return Intent(action)
	}

	/**
	 * MATCH_DEFAULT_ONLY limits matches to activities an implicit startActivity would use; any
	 * exception counts as not resolving.
	 */
	private fun resolves(intent: Intent): Boolean = runCatching {
		val pm = context.packageManager
		val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			pm.resolveActivity(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()))
		} else {
			@Suppress("DEPRECATION") pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
		}
		info != null
	}.getOrDefault(false)

	private fun iconOf(
		pm: PackageManager,
		packageName: String,
	): String? = runCatching {
		// The drawable is forced into a 48 by 48 ARGB bitmap whatever its own size; PNG ignores
		// the quality value of 100. Any failure yields null, leaving the row without an icon.
		val drawable = pm.getApplicationIcon(packageName)
		val bitmap = Bitmap.createBitmap(ICON_PX, ICON_PX, Bitmap.Config.ARGB_8888)
		drawable.setBounds(0, 0, ICON_PX, ICON_PX)
		drawable.draw(Canvas(bitmap))
		val out = ByteArrayOutputStream()
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
		// The bitmap is recycled only after its PNG bytes are in the stream.
		bitmap.recycle()
		"data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
	}.getOrNull()

	/**
	 * Sums regular file lengths under root; a missing root or any error gives 0, so an unreadable
	 * folder counts as empty in clearCache's before and after sums.
	 */
	private fun sizeOf(root: File): Long = runCatching {
		if (!root.exists()) {
			return@runCatching 0L
		}
		root.walkTopDown()
			.filter(File::isFile)
			.sumOf(File::length)
	}.getOrDefault(0L)

	private fun activityManager(): ActivityManager {
		return context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
	}

	/** Starts the first intent that opens, on the UI thread, and reports whether one did.	*/
	private fun open(
		call: PluginCall,
		intents: List<Intent>,
	) {
		val active = activity
		// With no activity or no intents it resolves opened false without touching the UI thread.
		if (active == null || intents.isEmpty()) {
			val r = JSObject()
			r.put("opened", false)
			call.resolve(r)
			return
		}
		active.runOnUiThread {
			var opened = false
			for (intent in intents) {
				// ActivityNotFoundException and SecurityException move on to the next intent; the
				// first successful start ends the loop.
				try {
					active.startActivity(intent)
					opened = true
					break
				} catch (_: android.content.ActivityNotFoundException) {
				} catch (_: SecurityException) {
				}
			}
			val r = JSObject()
			r.put("opened", opened)
			call.resolve(r)
		}
	}

	companion object {
		private const val TAG = "TronixMemory"

		// How many rows the UI gets, and how many pull a launcher icon.
		private const val MAX_LISTED = 80
		/**
		 * Icons stop below MAX_LISTED, so the last rows of a full list carry no icon.
		 */
		private const val MAX_ICONS = 60
		private const val ICON_PX = 48

		// Bounds the usage-event walk regardless of how busy the window was.
		private const val MAX_EVENTS = 50_000

		// Time granted for cleared cache to actually leave the disk before the final reading
		// of it.
		private const val CLEAR_SETTLE_MS = 600L
	}
}
