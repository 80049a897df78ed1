package guide

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.IOException
import results.PanelResult

/** Guides kept on the device under a key, with the programmes of each channel. */
class GuideStore(context: Context, path: String, factory: SQLiteDatabase.CursorFactory?, version: Int) :
    SQLiteOpenHelper(context, path, factory, version) {

    /** A guide with nothing to show. */
    class Empty : IOException("no programmes")

    // Reads answer from the stored guides while another guide loads.
    init { setWriteAheadLoggingEnabled(true) }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE programme (guide TEXT NOT NULL, channel TEXT NOT NULL, start INTEGER NOT NULL, stop INTEGER NOT NULL, title TEXT NOT NULL, category TEXT)")
        db.execSQL("CREATE INDEX programme_channel ON programme (guide, channel, start)")
        db.execSQL("CREATE TABLE guide (key TEXT PRIMARY KEY, fetched_at INTEGER NOT NULL, from_sec INTEGER NOT NULL, to_sec INTEGER NOT NULL, channels INTEGER NOT NULL, programmes INTEGER NOT NULL, truncated INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Fetches a guide through [callback] and stores it under [key] in place of the one before,
     * at most [budget] programmes. A guide with no programmes leaves the stored one as it was.
     */
    fun loadPanel(key: String, nowSec: Long, since: Long, to: Long, budget: Int, callback: PanelGuideCallback): PanelResult {
        val db = writableDatabase
        val channels = HashSet<String>()
        var programmes = 0
        var truncated = false
        db.beginTransaction()
        try {
            db.delete("programme", "guide = ?", arrayOf(key))
            callback.load { p ->
                if (programmes >= budget) {
                    truncated = true
                    return@load false
                }
                db.insertOrThrow("programme", null, ContentValues().apply {
                    put("guide", key); put("channel", p.channel); put("start", p.start); put("stop", p.stop)
                    put("title", p.title); put("category", p.category)
                })
                channels += p.channel
                programmes++
                true
            }
            if (programmes == 0) throw Empty()
            db.insertWithOnConflict("guide", null, ContentValues().apply {
                put("key", key); put("fetched_at", nowSec); put("from_sec", since); put("to_sec", to)
                put("channels", channels.size); put("programmes", programmes); put("truncated", if (truncated) 1 else 0)
            }, SQLiteDatabase.CONFLICT_REPLACE)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return PanelResult(channels.size, programmes, truncated)
    }

    /** The programmes of [ids] under [key] that overlap [from]..[to], at most [perChannel] each, by start. */
    fun rows(key: String, ids: List<String>, from: Long, to: Long, perChannel: Int): LinkedHashMap<String, List<GuideRow>> {
        val out = LinkedHashMap<String, List<GuideRow>>()
        for (id in ids) {
            readableDatabase.rawQuery(
                "SELECT start, stop, title, category FROM programme WHERE guide = ? AND channel = ? AND stop > ? AND start < ? ORDER BY start LIMIT ?",
                arrayOf(key, id, from.toString(), to.toString(), perChannel.toString()),
            ).use { c ->
                val rows = ArrayList<GuideRow>()
                while (c.moveToNext()) rows += GuideRow(c.getLong(0), c.getLong(1), c.getString(2), c.getString(3))
                if (rows.isNotEmpty()) out[id] = rows
            }
        }
        return out
    }

    /** What the guide under [key] holds, or null when there is none. */
    fun meta(key: String): GuideSummary? =
        readableDatabase.rawQuery(
            "SELECT fetched_at, from_sec, to_sec, channels, programmes, truncated FROM guide WHERE key = ?",
            arrayOf(key),
        ).use { c ->
            if (!c.moveToFirst()) null
            else GuideSummary(c.getLong(0), c.getLong(1), c.getLong(2), c.getInt(3), c.getInt(4), c.getInt(5) != 0)
        }

    /** Removes the guide under [key], or every guide when [key] is null. */
    @Synchronized
    fun delete(key: String?) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            if (key == null) {
                db.delete("programme", null, null)
                db.delete("guide", null, null)
            } else {
                db.delete("programme", "guide = ?", arrayOf(key))
                db.delete("guide", "key = ?", arrayOf(key))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
