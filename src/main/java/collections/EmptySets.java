package collections;

import java.util.Set;

import kotlin.collections.SetsKt;

/** Kotlin's empty set. */
public final class EmptySets {
    private EmptySets() {}

    public static final Set<Object> INSTANCE = SetsKt.emptySet();
}
