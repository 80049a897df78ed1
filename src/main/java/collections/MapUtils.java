package collections;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import pairs.StringPair;

/** Kotlin's mapOf for pairs of strings. */
public final class MapUtils {
    private MapUtils() {}

    @SuppressWarnings("unchecked")
    public static Map<String, String> mapOf(StringPair... pairs) {
        Pair<String, String>[] entries = new Pair[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            entries[i] = new Pair<>(pairs[i].first, pairs[i].second);
        }
        return MapsKt.mapOf(entries);
    }
}
