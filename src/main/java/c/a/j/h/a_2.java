/*
 * Turns any Throwable into something the caller can throw. For example, an IOException comes back
 * wrapped in a new RuntimeException, while an IllegalStateException is returned unchanged.
 */
package c.a.j.h;

public final class a_2 {

    /**
     * Returns a RuntimeException for the caller to throw: the throwable itself when it is one, or
     * a wrapper around a checked one. An Error is thrown from here unchanged.
     */
    public static RuntimeException a(Throwable error) {
        if (error instanceof Error) {
            throw (Error) error;
        }
        if (error instanceof RuntimeException) {
            return (RuntimeException) error;
        }
        return new RuntimeException(error);
    }
}
