package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Kotlin's empty list. */
public final class EmptyLists {
    private EmptyLists() {}

    public static final List<Object> INSTANCE = CollectionsKt.emptyList();
}
