package c.a;

/**
 * Handed to d_2 so that it can signal its subscriber.
 */
public interface c_2<T> {
    /** Signals an error, unless the subscriber has gone. */
    void a(Throwable error);
}
