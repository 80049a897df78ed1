/*
 * Package-private unchecked exception carrying no message, fields or cause.
 */
package live.tronix.tv.dvr;

final class NetPlayServer$ClientGone extends RuntimeException {
    public NetPlayServer$ClientGone() {}
}
