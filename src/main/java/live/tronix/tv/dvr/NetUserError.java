/*
 * A checked Exception, not an IOException, so it is kept apart from I/O failures. Both
 * constructors keep only the message.
 */
package live.tronix.tv.dvr;

/** An error whose message is meant to be shown to the user. */
public final class NetUserError extends Exception {
    public NetUserError(String message) {
        super(message);
    }

    /** Same as the one-argument form; the number is not used. */
    public NetUserError(String message, int ignored) {
        super(message);
    }
}
