/*
 * The enum gives one shared instance; dispose does nothing and may be called any number of times.
 */
package app.reactive.core.disposable;

import app.reactive.disposable.Disposable;

/**
 * Returned where there is nothing left to cancel.
 */
public enum EmptyDisposable implements Disposable {
    INSTANCE;

    @Override
    public void dispose() {
    }
}
