package app.concurrent;

/**
 * One step of a FutureTasks chain: turns the result of the previous step into the next one.
 */
public interface ChainFunction<A, B> {
    B call(A value) throws Exception;
}
