/*
 * Fixed-message IOException with no fields, so only its type marks this case.
 */
package live.tronix.tv.lists;

import java.io.IOException;

/** The response is not an XMLTV document. */
public final class XmltvGuide$NotXmltv extends IOException {
    public XmltvGuide$NotXmltv() {
        super("not XMLTV");
    }
}
