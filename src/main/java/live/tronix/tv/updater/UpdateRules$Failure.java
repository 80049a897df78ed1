/*
 * IOException subtype that holds a code string in a public final field, separate from its message
 * text.
 */
package live.tronix.tv.updater;

import util.Preconditions;

import java.io.IOException;

public final class UpdateRules$Failure extends IOException {

    public final String code;

    public UpdateRules$Failure(String str, String str2) {
        super(str2);
        Preconditions.checkNotNull("code", str);
        Preconditions.checkNotNull("message", str2);
        this.code = str;
    }
}
