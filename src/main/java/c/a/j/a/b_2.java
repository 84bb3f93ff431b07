/*
 * Helpers for an AtomicReference<Disposable> that uses DISPOSED as a final marker. set only fills
 * an empty reference, and dispose swaps in DISPOSED and disposes whatever was there before.
 */
package c.a.j.a;

import app.reactive.disposable.Disposable;

import java.util.concurrent.atomic.AtomicReference;

/**
 * DISPOSED marks a reference whose holder has been disposed; the helpers keep that mark sticky.
 */
public enum b_2 implements Disposable {
    DISPOSED;

    @Override
    public void dispose() {
    }

    /**
     * Stores d unless the reference is already disposed, in which case d is disposed at once.
     */
    public static void set(AtomicReference<Disposable> ref, Disposable d) {
        // The compare-and-set also fails when another disposable is already held, so a second set
        // disposes the newcomer and keeps the first.
        if (!ref.compareAndSet(null, d)) {
            d.dispose();
        }
    }

    /**
     * Marks the reference disposed and disposes what it held.
     */
    public static void dispose(AtomicReference<Disposable> ref) {
        Disposable d = ref.getAndSet(DISPOSED);
        if (d != null) {
            d.dispose();
        }
    }
}
