/*
 * Parameterless action that may throw a checked exception of type E.
 */
package lu.bribevan.validator.lang.util;

public interface ThrowableMethod<E extends Exception> {
	void invoke() throws E;
}
