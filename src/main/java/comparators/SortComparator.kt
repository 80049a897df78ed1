package comparators

import org.json.JSONObject

/** Orders recordings newest first, then by name. */
class SortComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValuesBy(b, a, { it.optLong("startedAt") }).takeIf { it != 0 }
            ?: a.optString("name").compareTo(b.optString("name"), ignoreCase = true)
}
