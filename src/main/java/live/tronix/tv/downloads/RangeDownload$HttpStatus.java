/*
 * The status code of the unusable response is readable as a number from statusCode; the message
 * reads "HTTP " plus the code, so 416 gives "HTTP 416".
 */
package live.tronix.tv.downloads;

import java.io.IOException;

/** Carries the HTTP status code of a response the download could not use. */
public final class RangeDownload$HttpStatus extends IOException {
    public final int statusCode;

    public RangeDownload$HttpStatus(int code) {
        super("HTTP " + code);
        this.statusCode = code;
    }
}
