package O2;

import java.util.Set;

import kotlin.collections.SetsKt;

/** Kotlin's setOf for several elements. */
public final class z_2 {
    private z_2() {}

    public static <T> Set<T> I(T[] elements) {
        return SetsKt.setOf(elements);
    }
}
