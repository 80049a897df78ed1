package O2;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Kotlin's listOf for several elements. */
public final class k_2 {
    private k_2() {}

    public static <T> List<T> A(T[] elements) {
        return CollectionsKt.listOf(elements);
    }
}
