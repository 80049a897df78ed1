/*
 * Fixed message with no cause and no fields; only its type tells this case apart.
 */
package live.tronix.tv.lists;

import java.io.IOException;

/** A guide with nothing to show. */
public final class GuideStore$Empty extends IOException {
    public GuideStore$Empty() {
        super("no programmes");
    }
}
