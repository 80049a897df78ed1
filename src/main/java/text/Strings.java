package text;

import kotlin.text.StringsKt;

/** The billing code's name for Kotlin's trim. */
public final class Strings {
    private Strings() {
    }

    public static CharSequence trim(CharSequence value) {
        return StringsKt.trim(value);
    }
}
