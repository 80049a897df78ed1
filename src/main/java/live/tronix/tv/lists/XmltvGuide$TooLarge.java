/*
 * Carries no size or limit, only its type and fixed message.
 */
package live.tronix.tv.lists;

import java.io.IOException;

/** The guide is too large. */
public final class XmltvGuide$TooLarge extends IOException {
    public XmltvGuide$TooLarge() {
        super("too large");
    }
}
