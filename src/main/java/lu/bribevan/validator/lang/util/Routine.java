package lu.bribevan.validator.lang.util;

/**
 * A step taking one input and returning a result, possibly throwing E.
 */
public interface Routine<I, R, E extends Exception> {
	R execute(I i) throws E;
}
