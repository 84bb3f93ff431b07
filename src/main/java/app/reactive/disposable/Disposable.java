/*
 * Implemented here by tasks, workers, observers and the two ready-made handles.
 */
package app.reactive.disposable;

/**
 * A handle to cancel work or release what a subscription holds.
 */
public interface Disposable {
    void dispose();
}
