/*
 * Reacts only to the scheduled-record action when it carries an id. It keeps the broadcast alive
 * and runs ScheduleTask for that id on a named thread.
 */
package live.tronix.tv.dvr;

import tasks.ScheduleTask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm for a scheduled recording and hands the work for the
 * given id to a background thread.
 */
public final class ScheduledRecordingReceiver extends BroadcastReceiver {

    public static final int INITIAL_STATE = 0;

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (!"live.tronix.tv.dvr.SCHEDULED_RECORD".equals(intent.getAction())) {return;}
        final String id = intent.getStringExtra("id");
        if (id == null) {return;}

        // goAsync keeps the broadcast open after onReceive returns; the PendingResult travels with
        // the work, and nothing here finishes it.
        final PendingResult pending = goAsync();
        // The application context is used because the thread outlives this receiver call.
        final Context app = context.getApplicationContext();
        new Thread(
                new ScheduleTask(app, id, pending),
                "lumaview-rec-schedule").start();
    }
}
