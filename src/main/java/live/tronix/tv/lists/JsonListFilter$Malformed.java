/*
 * Package-private checked Exception with no message, cause or fields.
 */
package live.tronix.tv.lists;

final class JsonListFilter$Malformed extends Exception {
    public JsonListFilter$Malformed() {}
}
