/*
 * Robolectric tests for the TronixRecorder plugin's local recording: starting and stopping
 * TsStream recordings, timed ends, the list kept in recordings.json, refusal messages, and rename
 * and remove limits. They also cover volumes, the alarm settings screen, volumesChanged events and
 * scheduled recordings driven through the AlarmManager shadow. A plugin call queues a service
 * start, runService delivers it to RecordingService, and tests poll RecordingService.recordings
 * with until, because recording runs off the test thread. RefusingContextImpl lets one test make
 * startForegroundService throw so that a scheduled slot fails to start. tearDown delivers pending
 * starts, stops every recording, waits for the map to empty and closes the stream server.
 */
package live.tronix.tv.dvr

import android.app.AlarmManager
import android.app.ForegroundServiceStartNotAllowedException
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import com.getcapacitor.JSObject
import live.tronix.tv.MainActivity
import live.tronix.tv.host.Device
import live.tronix.tv.host.TsStream
import live.tronix.tv.host.TsStream.Companion.runServices
import live.tronix.tv.host.TsStream.Companion.until
import live.tronix.tv.host.WebApp
import org.json.JSONArray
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
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RecorderPluginTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * One stream server per test instance, closed in tearDown after every recording has stopped.
     */
    private val stream = TsStream()
    private lateinit var web: WebApp

    @Before
    fun setUp() {
        Device.prepare()
        web = WebApp(Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge)
    }

    @After
    fun tearDown() {
        runService()
        RecordingService.recordings.values.forEach { it.stop(null) }
        until("recordings stopped") { RecordingService.recordings.isEmpty() }
        stream.close()
    }

    private fun url(path: String) = stream.url(path)
    private fun call(method: String, data: JSObject = JSObject()) = web.call("TronixRecorder", method, data)
    /**
     * Asserts the start resolved, printing the data on failure, and returns the reply data.
     */
    private fun start(data: JSObject) = call("start", data).also { assertTrue(it.data.toString(), it.ok) }.data

    /**
     * Recording starts and stops only reach RecordingService when this delivers them, which is why
     * each start and stop call below is followed by runService.
     */
    private fun runService() = runServices(RecordingService::class.java)

    private fun recordings() = call("list").data.getJSONArray("recordings").objects()
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    /**
     * The file is accepted when it is non-empty and is an exact prefix of the stream from offset
     * 0, however far the recording got, so any lost or reordered byte fails.
     */
    private fun assertHoldsTheStream(file: File) {
        val bytes = file.readBytes()
        assertTrue(bytes.size > 0)
        assertTrue("the file holds what the server sent", bytes.contentEquals(TsStream.bytes(0, bytes.size)))
    }

    @Test
    fun startRecordsTheStreamUntilStopped() {
        // Without a fileName the channel becomes the name, and without a volumeId the recording
        // goes to internal storage.
        val started = start(JSObject().put("url", url("/live.ts")).put("channel", "News"))
        assertEquals("News", started.getString("name"))
        assertEquals("Internal storage", started.getString("volumeLabel"))
        val id = started.getString("id")
        runService()
        val entry = RecordingService.recordings.getValue(id)
        // Waits for more than 100000 bytes so the active job has bytes to report.
        until("bytes") { entry.bytes > 100_000 }

        val job = call("active").data.getJSONArray("jobs").objects().single()
        assertEquals(id, job.getString("id"))
        assertEquals("News", job.getString("channel"))
        // A recording with no duration reports endsAt 0.
        assertEquals(0L, job.getLong("endsAt"))
        assertTrue(job.getLong("bytes") > 0)
        with(recordings().single()) { assertTrue(getBoolean("recording")); assertEquals(id, getString("id")) }

        assertTrue(call("stop", JSObject().put("id", id)).ok)
        runService()
        // The test waits for both the finished flag and removal from the map; only then must the
        // file length match the byte counter.
        until("stopped") { entry.finished && RecordingService.recordings.isEmpty() }
        assertHoldsTheStream(entry.file)
        assertEquals(entry.file.length(), entry.bytes)
        assertEquals(0, call("active").data.getJSONArray("jobs").length())
        with(recordings().single()) {
            assertFalse(getBoolean("recording"))
            assertEquals(entry.file.length(), getLong("bytes"))
            // A recording stopped by the user carries no note.
            assertFalse(has("note"))
        }
    }

    @Test
    fun aTimedRecordingEndsWithItsDurationAndStopWithoutIdEndsTheRest() {
        // durationMin 1 gives endsAt = startedAt + 60000.
        val timed = start(JSObject().put("url", url("/live.ts")).put("channel", "A").put("durationMin", 1)).getString("id")
        val open = start(JSObject().put("url", url("/live.ts")).put("channel", "B")).getString("id")
        runService()
        val jobs = call("active").data.getJSONArray("jobs").objects().associateBy { it.getString("id") }
        with(jobs.getValue(timed)) { assertEquals(getLong("startedAt") + 60_000, getLong("endsAt")) }
        val first = RecordingService.recordings.getValue(timed)
        val second = RecordingService.recordings.getValue(open)
        until("bytes") { first.bytes > 0 && second.bytes > 0 }

        // Advancing the main looper by one minute fires the timed end, but only the timed
        // recording stops; the open one keeps running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        until("the timed one ended") { first.finished }
        assertFalse(second.finished)

        // stop without an id ends all remaining recordings, and a second stop with nothing left
        // still resolves.
        assertTrue(call("stop").ok)
        runService()
        until("all stopped") { RecordingService.recordings.isEmpty() }
        assertHoldsTheStream(first.file)
        assertHoldsTheStream(second.file)
        assertEquals(listOf(false, false), recordings().map { it.getBoolean("recording") })
        // An empty stop is not an error.
        assertTrue("nothing left to stop", call("stop").ok)
    }

    @Test
    fun theListKeepsDurationsAndNotesAndShowsRecordingsOnAMissingDrive() {
        // Marking the external files directory as mounted makes the "primary" volume appear in
        // getVolumes.
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED)
        val volume = call("getVolumes").data.getJSONArray("volumes").objects().single { it.getString("id") == "primary" }
        // /short.ts ends by itself, so the recording finishes without a stop call, noted as "The
        // stream ended early" with the 50000 bytes the test expects.
        val started = start(JSObject().put("url", url("/short.ts")).put("channel", "C").put("fileName", "Short")
            .put("volumeId", volume.getString("id")))
        assertEquals(volume.getString("label"), started.getString("volumeLabel"))
        runService()
        until("the stream ended") { RecordingService.recordings.isEmpty() }

        // An older recording saved with its times, and one on a drive that is not plugged in.
        val dir = File(app.filesDir, "Recordings").apply { mkdirs() }
        // A 1000-byte file in the internal Recordings folder backs the "old" entry.
        File(dir, "Old.ts").writeBytes(TsStream.bytes(0, 1_000))
        // Three hand-written entries are appended to recordings.json, and the next list call reads
        // them back.
        val saved = JSONArray(File(app.filesDir, "recordings.json").readText())
            .put(JSONObject().put("id", "old").put("path", File(dir, "Old.ts").path).put("channel", "D")
                .put("startedAt", 1_000_000L).put("endedAt", 1_090_000L).put("note", "kept"))
            .put(JSONObject().put("id", "usb").put("path", "/storage/USB-1/Recordings/Away.ts").put("bytes", 5L))
            .put(JSONObject().put("id", "gone").put("path", File(dir, "Deleted.ts").path))
        File(app.filesDir, "recordings.json").writeText(saved.toString())

        val list = recordings().associateBy { it.getString("id") }
        with(list.getValue(started.getString("id"))) {
            assertEquals("The stream ended early", getString("note"))
            assertEquals(50_000L, getLong("bytes"))
            assertEquals(volume.getString("id"), getString("volumeId"))
        }
        // The saved times 1090000 - 1000000 = 90000 ms give durationSec 90, and the note is kept
        // as saved.
        with(list.getValue("old")) { assertEquals(90L, getLong("durationSec")); assertEquals("kept", getString("note")) }
        // The entry on an absent USB drive stays listed as unavailable, named from its file name.
        with(list.getValue("usb")) { assertFalse(getBoolean("available")); assertEquals("Away", getString("name")) }
        // The entry whose file is missing from internal storage is dropped from both the list and
        // the rewritten recordings.json.
        assertFalse("a saved file that is gone from its drive is forgotten", "gone" in list)
        assertFalse(File(app.filesDir, "recordings.json").readText().contains("Deleted.ts"))
    }

    @Test
    fun startRefusesWhatItCannotRecord() {
        // A missing url, an rtsp URL, an m3u8 playlist and an unknown volume are each refused at
        // the start call itself.
        assertEquals("url required", call("start", JSObject().put("channel", "X")).data.getString("message"))
        assertEquals("This source cannot be recorded", call("start", JSObject().put("url", "rtsp://127.0.0.1/x")).data.getString("message"))
        assertEquals("This source cannot be recorded", call("start", JSObject().put("url", url("/list.m3u8"))).data.getString("message"))
        assertEquals("Drive not available", call("start", JSObject().put("url", url("/live.ts")).put("volumeId", "usb-9")).data.getString("message"))
        // A 404 is only discovered once the service runs, so the start resolves and the failure
        // appears later as the recording's note.
        val failed = start(JSObject().put("url", url("/missing.ts")))
        runService()
        until("refused by the server") { RecordingService.recordings.isEmpty() }
        assertEquals("The server answered 404", recordings().single { it.getString("id") == failed.getString("id") }.getString("note"))
    }

    @Test
    fun removeAndRenameKeepToFinishedRecordingsInTheRecordingFolders() {
        val id = start(JSObject().put("url", url("/live.ts")).put("fileName", "Match")).getString("id")
        runService()
        val entry = RecordingService.recordings.getValue(id)
        val path = entry.file.path
        until("bytes") { entry.bytes > 0 }
        fun reason(method: String, data: JSObject) = call(method, data).data.getString("message")
        // While the recording is running, both remove and rename are refused.
        assertEquals("Stop the recording before deleting it", reason("remove", JSObject().put("path", path)))
        assertEquals("Stop the recording before renaming it", reason("rename", JSObject().put("path", path).put("name", "Final")))
        call("stop")
        runService()
        until("stopped") { RecordingService.recordings.isEmpty() }

        // A file outside the recording folders is not found, whether named directly or reached
        // with "../.." from inside the folder, and it is left untouched.
        val outside = File(app.cacheDir, "Other.ts").apply { writeText("x") }
        assertEquals("Recording not found", reason("remove", JSObject().put("path", outside.path)))
        assertEquals("Recording not found", reason("rename", JSObject().put("path", outside.path).put("name", "Y")))
        assertEquals("Recording not found", reason("remove", JSObject().put("path", "${entry.file.parent}/../../cache/Other.ts")))
        assertTrue(outside.exists())
        File(entry.file.parentFile, "Taken.ts").writeText("x")
        // Renaming onto an existing file is refused.
        assertEquals("A recording with that name already exists", reason("rename", JSObject().put("path", path).put("name", "Taken")))
        // Renaming to the current name is not a collision and returns the same path.
        assertEquals(path, call("rename", JSObject().put("path", path).put("name", "Match")).data.getString("path"))

        // ':' and '?' are each replaced by '_', so "Cup: Final?" becomes "Cup_ Final_".
        val renamed = call("rename", JSObject().put("path", path).put("name", "Cup: Final?")).data
        assertEquals("Cup_ Final_", renamed.getString("name"))
        val moved = File(renamed.getString("path"))
        // A local recording's playUrl is its file Uri, and the list keeps the new path under the
        // same id.
        assertEquals(Uri.fromFile(moved).toString(), renamed.getString("playUrl"))
        assertHoldsTheStream(moved)
        assertEquals(moved.path, recordings().single { it.getString("id") == id }.getString("path"))

        // Remove deletes both the file and the list entry.
        assertTrue(call("remove", JSObject().put("path", moved.path)).ok)
        assertFalse(moved.exists())
        assertFalse(recordings().any { it.getString("id") == id })
    }

    @Test
    fun getVolumesAndOpenAlarmSettings() {
        // The first volume is internal and writable, with total space at least the free space.
        with(call("getVolumes").data.getJSONArray("volumes").getJSONObject(0)) {
            assertEquals("internal", getString("id"))
            assertTrue(getBoolean("writable"))
            assertTrue(getLong("totalBytes") >= getLong("freeBytes"))
        }
        assertTrue(call("openAlarmSettings").data.getBoolean("opened"))
        // Other activities may have been started during setup, so the loop skips ahead to the
        // exact-alarm settings request, which must target this package.
        var intent = shadowOf(app).nextStartedActivity
        while (intent.action != Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM) intent = shadowOf(app).nextStartedActivity
        assertEquals("package:${app.packageName}", intent.dataString)
    }

    @Test
    fun driveChangesComeToThePageAsOneVolumesChangedEvent() {
        // Registers a listener, whose emitted events are collected later with web.all.
        val events = web.start("TronixRecorder", "addListener", JSObject().put("eventName", "volumesChanged"))
        // Three drive broadcasts are sent in quick succession: mount, eject, mount.
        for (action in listOf(Intent.ACTION_MEDIA_MOUNTED, Intent.ACTION_MEDIA_EJECT, Intent.ACTION_MEDIA_MOUNTED)) {
            app.sendBroadcast(Intent(action, Uri.parse("file:///storage/USB-1")))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        until("the event") { web.all(events).isNotEmpty() }
        // After the first event arrives, the extra wait and another second of idle give any later
        // event time to appear, so a count of 1 shows the three changes were merged.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val sent = web.all(events)
        assertEquals(1, sent.size)
        // The event carries the volume list, with internal first.
        assertEquals("internal", sent.single().data.getJSONArray("volumes").getJSONObject(0).getString("id"))
    }

    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Builds a schedule request whose title is "Final <id>".
     */
    private fun slot(id: String, start: Long, end: Long, url: String = url("/live.ts")) = JSObject().put("id", id)
        .put("channel", "Sport").put("title", "Final $id").put("start", start).put("end", end).put("url", url)
    private fun scheduled() = call("scheduled").data
    private fun fire(id: String) {
        // single fails unless exactly one scheduled alarm carries this id in its saved intent
        // extra.
        alarms.fireAlarm(alarms.scheduledAlarms.single { it.operation.let { pi -> shadowOf(pi).savedIntent.getStringExtra("id") } == id })
    }

    @Test
    fun scheduledRecordingsAreListedUnscheduledAndRefusedWhenBadOrLate() {
        val now = System.currentTimeMillis()
        // padBeforeMs 90000 moves the alarm to start - 90000.
        val reply = call("schedule", slot("s1", now + 3_600_000, now + 7_200_000).put("padBeforeMs", 90_000).put("padAfterMs", 300_000))
        assertTrue(reply.data.toString(), reply.ok)
        assertEquals(now + 3_600_000 - 90_000, alarms.scheduledAlarms.single().triggerAtTime)
        with(scheduled()) {
            assertEquals(reply.data.getBoolean("exactAlarms"), getBoolean("exactAlarms"))
            // The schedule reports 2 as the most recordings at once.
            assertEquals(2, getInt("maxAtOnce"))
            with(getJSONArray("items").getJSONObject(0)) {
                assertEquals("s1", getString("id")); assertEquals("Final s1", getString("title"))
                // The pads are reported in whole minutes: 90 s as 1 and 300 s as 5.
                assertEquals(1, getInt("padBeforeMin")); assertEquals(5, getInt("padAfterMin"))
            }
        }
        fun reason(method: String, data: JSObject) = call(method, data).data.getString("message")
        // Bad input is refused in this order of cases: an empty url, an empty id, an end before
        // the start, a window that has already ended even with its 60 s pad (too-late), and an
        // unschedule with no id.
        assertEquals("url required", reason("schedule", slot("s2", now + 1_000, now + 2_000).put("url", "")))
        assertEquals("bad schedule", reason("schedule", slot("", now + 1_000, now + 2_000)))
        assertEquals("bad schedule", reason("schedule", slot("s2", now + 2_000, now + 1_000)))
        assertEquals("too-late", reason("schedule", slot("s2", now - 7_200_000, now - 3_600_000).put("padAfterMs", 60_000)))
        assertEquals("id required", reason("unschedule", JSObject()))

        // Unscheduling removes both the listed item and its alarm.
        assertTrue(call("unschedule", JSObject().put("id", "s1")).ok)
        assertEquals(0, scheduled().getJSONArray("items").length())
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // When exact alarms are not allowed, the schedule reply reports exactAlarms as false.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertFalse(call("schedule", slot("s3", now + 1_000, now + 2_000)).data.getBoolean("exactAlarms"))
    }

    @Test
    fun theAlarmRecordsTheRestOfTheWindowAndArmingSetsItAgain() {
        val now = System.currentTimeMillis()
        call("schedule", slot("later", now + 3_600_000, now + 7_200_000))
        // This slot is already open: it began 1 s ago and ends 60 s from now, plus a 60 s pad.
        call("schedule", slot("now", now - 1_000, now + 60_000).put("padAfterMs", 60_000))
        // After a restart the alarms are gone until the recorder arms them again.
        alarms.scheduledAlarms.forEach { app.getSystemService(AlarmManager::class.java)!!.cancel(it.operation!!) }
        // Setting up a new MainActivity re-arms both slots.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        until("armed") { alarms.scheduledAlarms.size == 2 }

        fire("now")
        // Firing the alarm queues a service start, which runService then delivers.
        until("started") { shadowOf(app).peekNextStartedService() != null }
        runService()
        // The recording runs under the slot's id and takes its name from the title.
        val entry = RecordingService.recordings.getValue("now")
        until("bytes") { entry.bytes > 0 }
        with(call("active").data.getJSONArray("jobs").getJSONObject(0)) {
            assertEquals("now", getString("id")); assertEquals("Final now", getString("name"))
            // endsAt is now + 60000 + 60000 pad = now + 120000, allowed 5 s of slack.
            assertEquals((now + 120_000).toDouble(), getLong("endsAt").toDouble(), 5_000.0)
        }
        // The fired slot leaves the schedule, and "later" stays.
        assertEquals(listOf("later"), scheduled().getJSONArray("items").objects().map { it.getString("id") })
    }

    /** Android 12 and later refuse a foreground service started from the background while [refuse] is set. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    class RefusingContextImpl : ShadowContextImpl() {
        /**
         * Throws the platform's background-start exception while the flag is set, and otherwise
         * defers to the normal shadow.
         */
        @Implementation
        override fun startForegroundService(service: Intent): ComponentName? =
            if (refuse) throw ForegroundServiceStartNotAllowedException("started from the background") else super.startForegroundService(service)

        /**
         * The flag is volatile because it is set on the test thread and read by whichever thread
         * starts the service; the test sets it back to false once done.
         */
        companion object { @Volatile var refuse = false }
    }

    @Test
    @Config(shadows = [RefusingContextImpl::class])
    fun aSlotThatCannotStartIsMissedUntilCleared() {
        val now = System.currentTimeMillis()
        // An unrecordable URL is missed with the same message that start gives.
        call("schedule", slot("bad", now - 1_000, now + 60_000, url = "rtsp://127.0.0.1/x"))
        fire("bad")
        until("missed") { scheduled().getJSONArray("missed").length() == 1 }
        call("schedule", slot("refused", now - 1_000, now + 60_000))
        // A refused foreground start is missed as "Recording could not start".
        RefusingContextImpl.refuse = true
        fire("refused")
        until("missed") { scheduled().getJSONArray("missed").length() == 2 }
        RefusingContextImpl.refuse = false
        // Neither failed slot left an active job or a list entry behind.
        assertEquals(0, call("active").data.getJSONArray("jobs").length())
        assertEquals(emptyList<JSONObject>(), recordings())
        call("schedule", slot("busy", now - 1_000, now + 60_000))
        // Two manual recordings fill the 2 allowed at once, so the slot is missed as busy.
        start(JSObject().put("url", url("/live.ts"))); start(JSObject().put("url", url("/live.ts")))
        fire("busy")
        until("missed") { scheduled().getJSONArray("missed").length() == 3 }
        // A lockAt just before now makes the slot missed as locked.
        call("schedule", slot("locked", now - 1_000, now + 60_000).put("lockAt", now - 1.5))
        fire("locked")
        until("missed") { scheduled().getJSONArray("missed").length() == 4 }
        assertEquals(mapOf("bad" to "This source cannot be recorded", "refused" to "Recording could not start", "busy" to "busy", "locked" to "locked"),
            scheduled().getJSONArray("missed").objects().associate { it.getString("id") to it.getString("reason") })
        // clearMissed empties the missed list.
        assertTrue(call("clearMissed").ok)
        assertEquals(0, scheduled().getJSONArray("missed").length())
    }
}
