package h3;

import kotlin.text.StringsKt;

/** Kotlin's trim. */
public final class g_2 {
    private g_2() {}

    public static CharSequence o0(String value) {
        return StringsKt.trim((CharSequence) value);
    }
}
