package tasks

import android.content.BroadcastReceiver
import android.content.Context
import live.tronix.tv.dvr.RecordingService
import recorder.FailureResult
import recorder.MissedItem
import recorder.RecordingNotifier
import recorder.ScheduleManager

/**
 * Run when the alarm of the planned recording [id] goes off: records its stream for the rest of its
 * window, or keeps it as missed with the reason, then finishes the broadcast.
 */
class ScheduleTask(
    private val context: Context, private val id: String,
    private val pending: BroadcastReceiver.PendingResult,
) : Runnable {
    override fun run() {
        try {
            val slot = ScheduleManager.take(context, id) ?: return
            val now = System.currentTimeMillis()
            val lockAt = context.getSharedPreferences("tronix_rec_schedule", 0).getLong("lock_at", 0L)
            val reason = when {
                lockAt > 0 && now >= lockAt -> "locked"
                now >= slot.windowEnd() -> "too-late"
                RecordingService.recordings.values.count { !it.finished } >= MAX_AT_ONCE -> "busy"
                else -> (RecordingNotifier.startRecording(slot.windowEnd() - now, context, slot.url, slot.channel,
                    slot.title, null, slot.id, true) as? FailureResult)?.message
            }
            if (reason != null) ScheduleManager.addMissed(context, MissedItem(slot.id, slot.channel, slot.title, slot.start, reason, now))
        } finally {
            pending.finish()
        }
    }

    companion object {
        /** As many scheduled recordings as may run at once; RecorderPlugin reports the same number. */
        const val MAX_AT_ONCE = 2
    }
}
