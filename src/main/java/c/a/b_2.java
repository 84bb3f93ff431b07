/*
 * Base of the observable sources: a(observer) rejects a null observer before any work, then leaves
 * the subscribing to the subclass's b.
 */
package c.a;

import java.util.Objects;

/**
 * An observable source. Each call of a(observer) starts a new subscription.
 */
public abstract class b_2<T> {

    public final void a(e<? super T> observer) {
        Objects.requireNonNull(observer, "observer is null");
        b(observer);
    }

    /** Does the actual subscribing for this kind of source. */
    protected abstract void b(e<? super T> observer);
}
