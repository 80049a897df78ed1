package h3;

import kotlin.text.StringsKt;

/** Kotlin's text tests: prefix, blank and region. */
public final class o_2 {
    private o_2() {}

    public static boolean R(String value, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(value, prefix, ignoreCase);
    }

    public static boolean N(CharSequence value) {
        return StringsKt.isBlank(value);
    }

    public static boolean O(int thisOffset, int otherOffset, int length, String value, String other, boolean ignoreCase) {
        return StringsKt.regionMatches(value, thisOffset, other, otherOffset, length, ignoreCase);
    }
}
