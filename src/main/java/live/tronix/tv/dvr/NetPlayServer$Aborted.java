/*
 * Package-private unchecked exception with no message, fields or cause.
 */
package live.tronix.tv.dvr;

final class NetPlayServer$Aborted extends RuntimeException {
    public NetPlayServer$Aborted() {}
}
