/*
 * Generic supplier whose get may throw a checked exception of type E.
 */
package lu.bribevan.validator.runtime;

public interface RequestSupplier<T, E extends Exception> {

    T get() throws E;
}
