/*
 * Work run once per subscriber; anything it throws becomes an error signal.
 */
package c.a;

/**
 * The work behind a created observable: it runs once per subscriber and signals through the emitter.
 */
public interface d_2<T> {
    void a(c_2<T> emitter) throws Exception;
}
