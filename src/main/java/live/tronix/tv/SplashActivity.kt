package live.tronix.tv

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Launcher splash: shows the splash layout briefly, drops the old `tronix_basic` preferences,
 * then hands off to MainActivity.
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Launched from the launcher into an already running task: don't splash
        // again, just finish and return to it.
        if (!isTaskRoot) {
            val intent = intent
            // Only launcher intents are dropped; any other intent into a non-root splash still
            // goes on to MainActivity.
            if (intent != null && Intent.ACTION_MAIN == intent.action && 
                (intent.hasCategory(Intent.CATEGORY_LAUNCHER) || intent.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER))) {
                finish()
                return
            }
        }
        setContentView(R.layout.activity_splash)
        findViewById<TextView>(R.id.splashVersion)?.text = "v1.0.0 (b32)"
        // Clearing the old preference file is best effort.
        runCatching { deleteSharedPreferences("tronix_basic") }
        Handler(Looper.getMainLooper()).postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing removes the splash from the back stack, so Back does not return to it.
            finish()
        }, 2500)
    }
}
