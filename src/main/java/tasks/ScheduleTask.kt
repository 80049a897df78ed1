package tasks

import android.content.BroadcastReceiver
import android.content.Context

/** Placeholder until the issue "TronixRecorder: scheduled recordings": starts a planned recording when its alarm goes off. */
class ScheduleTask(
    private val context: Context, private val id: String,
    private val pending: BroadcastReceiver.PendingResult, private val which: Int,
) : Runnable {
    override fun run(): Unit = throw UnsupportedOperationException("TronixRecorder: scheduled recordings")
}
