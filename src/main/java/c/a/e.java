package c.a;

import app.reactive.disposable.Disposable;

/**
 * Receives the signals of an observable: g first, then any number of f, then at most one of e or a.
 */
public interface e<T> {
    /** onSubscribe: d cancels the subscription. */
    void g(Disposable d);

    /** onNext */
    void f(T value);

    /** onError */
    void e(Throwable error);

    /** onComplete */
    void a();
}
