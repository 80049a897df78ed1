/*
 * Keeps the reason twice, as the message and as a public field, so callers can read it without
 * parsing; the cause is chained through IOException.
 */
package live.tronix.tv.dvr;

import java.io.IOException;

/** A network failure that carries a short reason, also used as the message. */
public final class NetFailure extends IOException {

    /** The short reason given when the failure was raised. */
    public final String reason;

    public NetFailure(String reason, Throwable cause) {
        super(reason, cause);
        this.reason = reason;
    }
}
