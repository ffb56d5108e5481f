/*
 * Callback that consumes one object and may throw E.
 */
package lu.bribevan.validator.lang.util;

@FunctionalInterface
public interface ObjectConsumer<T, E extends Exception> {

    void consume(T obj) throws E;
}
