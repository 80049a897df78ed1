package recorder

import org.json.JSONObject

/** Placeholder until the issue "TronixRecorder: scheduled recordings": reads and writes planned recordings. */
object ScheduleParser {
    @JvmStatic fun parse(data: JSONObject): ScheduleSlot? = throw UnsupportedOperationException("TronixRecorder: scheduled recordings")

    @JvmStatic fun upcoming(now: Long, slots: List<ScheduleSlot>): List<ScheduleSlot> = throw UnsupportedOperationException("TronixRecorder: scheduled recordings")

    @JvmStatic fun toJson(slot: ScheduleSlot): JSONObject = throw UnsupportedOperationException("TronixRecorder: scheduled recordings")
}
