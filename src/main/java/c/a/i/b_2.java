package c.a.i;

/** An error reached an observer that does not handle errors. */
public final class b_2 extends RuntimeException { public b_2(Throwable cause) { super(cause); } }
