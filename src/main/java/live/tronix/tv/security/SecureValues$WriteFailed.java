/*
 * Checked exception whose message is always the same fixed code, with no cause.
 */
package live.tronix.tv.security;

public final class SecureValues$WriteFailed extends Exception {
    public SecureValues$WriteFailed() {
        super("SECURE_STORE_WRITE_FAILED");
    }
}
