package c.a.i;

/** Wraps an error that could not be delivered because its observer had already gone. */
public final class d_2 extends RuntimeException { public d_2(Throwable cause) { super("The exception could not be delivered to the consumer", cause); } }
