package probing

import android.content.Context

/** Placeholder until the issue "TronixRecorder: the network folder (SMB share)": checks the saved network folder. */
class ProbeTask(private val context: Context, private val which: Int) : Runnable {
    override fun run(): Unit = throw UnsupportedOperationException("TronixRecorder: the network folder (SMB share)")
}
