/*
 * Checked IOException subtype whose only state is the given message.
 */
package live.tronix.tv.downloads;

import java.io.IOException;

/** Bad JSON. */
public final class JsonPull$Malformed extends IOException {
    public JsonPull$Malformed(String message) {
        super(message);
    }
}
