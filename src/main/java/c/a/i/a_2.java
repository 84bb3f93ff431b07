package c.a.i;

/** More values arrived than the consumer could buffer. */
public final class a_2 extends RuntimeException { public a_2(String message) { super(message); } }
