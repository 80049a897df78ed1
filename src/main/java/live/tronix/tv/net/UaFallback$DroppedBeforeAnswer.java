/*
 * Wraps an IOException in a public field and reports only its simple class name as the message, so
 * the wrapped exception's own message text is never carried along.
 */
package live.tronix.tv.net;

import java.io.IOException;

/**
 * Wraps an {@link IOException}. The message is only the wrapped exception's class name, never its
 * own message.
 */
public final class UaFallback$DroppedBeforeAnswer extends IOException {
    public final IOException cause;

    public UaFallback$DroppedBeforeAnswer(IOException cause) {
        super(cause.getClass().getSimpleName());
        this.cause = cause;
    }
}
