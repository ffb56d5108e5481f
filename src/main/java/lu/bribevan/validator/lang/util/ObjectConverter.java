/*
 * Pairs a type check, canConvert, with the conversion, convert.
 */
package lu.bribevan.validator.lang.util;

public interface ObjectConverter {

    boolean canConvert(Class<?> from, Class<?> to);
    Object convert(Object what, Class<?> to) throws ClassCastException;
}
