package text;

/** The billing code's name for TextUtils.trim. */
public final class Strings {
    private Strings() {
    }

    public static CharSequence trim(CharSequence value) {
        return TextUtils.trim(value);
    }
}
