package h3;

import java.util.regex.Pattern;

import kotlin.text.Regex;

/** A regular expression: {@link #d} matches the whole text, {@link #a} finds it in the text. */
public final class d_2 {
    private final Regex regex;
    public final Pattern k;

    public d_2(String pattern) {
        regex = new Regex(pattern);
        k = regex.toPattern();
    }

    public boolean d(CharSequence input) {
        return regex.matches(input);
    }

    public boolean a(CharSequence input) {
        return regex.containsMatchIn(input);
    }
}
