package lu.bribevan.validator.lang.util;

public final class ObjectBuilder {

    private ObjectBuilder() {}

    /**
     * Consumes the given object by the provided consumer. This method is helpful when applying
     * an overall consumer (defined as lambda e.g.) on a specific behaviour or setting.
     *
     * @param obj The object to be consumed
     * @param consumer The consumer which consumes the object
     * @param <T> The type of the object to be consumed
     * @param <E> The type of exceptions the consumer may probably throw. If no exceptions will
     * be thrown, define this type to be <b>RuntimeException</b>
     * @return The given object after it has been consumed
     */
    public static <T, E extends Exception> T buildObject(T obj, ObjectConsumer<T, E> consumer) throws E {
        // The consumer works on the same instance, which is returned so the call can be chained;
        // if the consumer throws, nothing is returned.
        consumer.consume(obj);
        return obj;
    }
}
