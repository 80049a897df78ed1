package M3;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Kotlin's listOf for one element. */
public final class g_2 {
    private g_2() {}

    public static <T> List<T> l(T element) {
        return CollectionsKt.listOf(element);
    }
}
