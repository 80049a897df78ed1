/*
 * IOException subtype that holds a code string in a public final field, separate from its message
 * text.
 */
package live.tronix.tv.updater;

import java.io.IOException;
import java.util.Objects;

public final class UpdateRules$Failure extends IOException {

    public final String code;

    public UpdateRules$Failure(String str, String str2) {
        super(str2);
        Objects.requireNonNull(str, "code");
        Objects.requireNonNull(str2, "message");
        this.code = str;
    }
}
