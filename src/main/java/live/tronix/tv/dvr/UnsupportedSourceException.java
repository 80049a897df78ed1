/*
 * IOException with a caller-given message, so it can be caught together with other I/O failures.
 */
package live.tronix.tv.dvr;

import java.io.IOException;

/** The source is not of a kind that can be recorded. */
public final class UnsupportedSourceException extends IOException {
    public UnsupportedSourceException(String message) {
        super(message);
    }
}
