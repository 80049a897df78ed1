package functions;

import tasks.Task;

/** Work a plugin call runs on a worker; it resolves the call itself and may throw. */
public interface NetBlock extends Task {
}
