package ranges;

import kotlin.ranges.RangesKt;

/** Kotlin's coerceIn. */
public final class Ranges {
    private Ranges() {}

    public static int clamp(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }
}
