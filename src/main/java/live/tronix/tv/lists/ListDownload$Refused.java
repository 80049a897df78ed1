/*
 * Package-private. statusCode keeps the refused code, and the message is "HTTP " plus that code,
 * so 503 gives "HTTP 503".
 */
package live.tronix.tv.lists;

import java.io.IOException;

/** The server answered with a status the download refuses. */
final class ListDownload$Refused extends IOException {
    public final int statusCode;
    public ListDownload$Refused(int statusCode) {
        super("HTTP " + statusCode);
        this.statusCode = statusCode;
    }
}
