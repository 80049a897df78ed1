/*
 * Checked exception that keeps a message together with its causing Throwable.
 */
package live.tronix.tv.security;

public final class SecureValues$Unavailable extends Exception {
    public SecureValues$Unavailable(String str, Throwable th) {
        super(str, th);
    }
}
