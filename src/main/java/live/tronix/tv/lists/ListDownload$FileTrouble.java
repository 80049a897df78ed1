/*
 * Wraps another throwable as an IOException; super(cause) takes the message from the cause's
 * toString.
 */
package live.tronix.tv.lists;

import java.io.IOException;

/** A problem with the file ({@link #getCause} says why). */
public final class ListDownload$FileTrouble extends IOException {
    public ListDownload$FileTrouble(Throwable cause) { super(cause); }
}
