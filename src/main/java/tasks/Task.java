package tasks;

/** A piece of work that may throw. */
public interface Task {
    void run() throws Exception;
}
