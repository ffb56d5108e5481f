/*
 * Single-method predicate deciding whether a given object is accepted.
 */
package lu.bribevan.validator.lang.util;

@FunctionalInterface
public interface ObjectCondition<T> {

    boolean accept(T obj);
}
