/*
 * Receives a successful result; ProcessQueue calls it on the main thread.
 */
package lu.bribevan.validator.runtime;

public interface ResponseConsumer<T> {

    void accept(T response);
}
