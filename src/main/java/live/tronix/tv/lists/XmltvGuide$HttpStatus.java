/*
 * The public statusCode lets callers branch on the code as a number; the message reads "HTTP "
 * followed by the code.
 */
package live.tronix.tv.lists;

import java.io.IOException;

/** Carries the HTTP status code the guide server answered with. */
public final class XmltvGuide$HttpStatus extends IOException {
    public final int statusCode;

    public XmltvGuide$HttpStatus(int code) {
        super("HTTP " + code);
        this.statusCode = code;
    }
}
