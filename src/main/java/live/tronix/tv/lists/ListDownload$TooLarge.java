/*
 * Carries no size or limit, only its type and fixed message.
 */
package live.tronix.tv.lists;

import java.io.IOException;

/** The list is too large. */
public final class ListDownload$TooLarge extends IOException {
    public ListDownload$TooLarge() { super("too large"); }
}
