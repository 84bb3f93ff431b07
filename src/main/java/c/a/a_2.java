/*
 * Holds a single int constant, 128, shared as the default buffer size.
 */
package c.a;

/**
 * Default buffer size of the operators.
 */
public final class a_2 {
    public static final int a = 128;
}
