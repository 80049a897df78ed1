package a3;

import kotlin.jvm.internal.Intrinsics;

/** Kotlin's equality, null-safe. */
public final class g_2 {
    private g_2() {}

    public static boolean a(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }
}
