/*
 * Launch activity for the app. When a launcher re-opens a task that already has other activities
 * under it, it finishes at once so the user returns to where they were. Otherwise it shows the
 * splash layout and version, drops an old preference file, then starts two SplashStep runs with
 * step numbers 0 and 1, one on its own thread and one on the main thread.
 */
package live.tronix.tv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import ui.BaseActivity;

import splash.SplashStep;

/**
 * The launch screen. Shows the version, runs the first step on a worker
 * thread and the second on the main thread after a short delay.
 */
public final class SplashActivity extends BaseActivity {

    public static final int INITIAL_STATE = 0;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher start while the app already runs just returns to it.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            // Only a MAIN launcher intent is dropped, from either the phone or the TV (leanback)
            // launcher; any other intent that reaches a non-root instance still shows the splash.
            if ((intent != null)
                    && Intent.ACTION_MAIN.equals(intent.getAction())
                    && (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                        || intent.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER))) {
                finish();
                return;
            }
        }
        setContentView(R.layout.activity_splash);
        final TextView versionLabel = findViewById(R.id.splash_version);
        // The null check lets a layout without this view still load.
        if (versionLabel != null) {
            versionLabel.setText("v1.1.13 (b108)");
        }
        try {
            deleteSharedPreferences("tronix_basic");
        } catch (Throwable ignored) {
            // Clearing the old preference file is best effort.
        }
        // First step on a worker thread, second on the main thread after the splash delay.
        new Thread(new SplashStep(this, 0)).start();
        // Nothing waits for the worker thread, so step 1 runs 2500 ms after posting whether or not
        // step 0 has finished.
        new Handler(Looper.getMainLooper())
                .postDelayed(new SplashStep(this, 1), 2500L);
    }
}
