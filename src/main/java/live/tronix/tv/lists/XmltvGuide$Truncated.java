/*
 * Fixed message and no fields; callers can tell a cut-off feed apart by this type alone.
 */
package live.tronix.tv.lists;

import java.io.IOException;

/** The feed ended with the document still open. */
public final class XmltvGuide$Truncated extends IOException {
    public XmltvGuide$Truncated() {
        super("guide cut off");
    }
}
