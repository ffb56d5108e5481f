package lu.bribevan.validator.lang.util;

/**
 * Utility class which acts as the second step in a method branching mechanism.<br>
 * Please note that this class cannot be instantiated outside of its package.
 */
public final class BranchMethod<E extends Exception> {
    /**
     * Package-private, so only code in this package can create an instance.
     */
    BranchMethod() {}

    /**
     * Defines the method that shall be called only if the condition defined in the initial
     * call fulfilled
     * @param method The onCondition method to be called on the object defined in the initial call
     * @throws E An exception, may be thrown when calling <i>method</i>
     * @see ThrowableMethod
     */
    public void andThen(ThrowableMethod<E> method) throws E {
        // Invokes the method unconditionally; this class holds no condition of its own.
        method.invoke();
    }

    /**
     * Defines the method that shall be called only if the condition of the initial call did
     * <b>not</b> get fulfilled
     * @param method The otherwise method to be called on the object defined in the initial call
     * @throws E An exception, may be thrown when calling <i>method</i>
     * @see ThrowableMethod
     */
    public void orElse(ThrowableMethod<E> method) throws E {
        // Also invokes unconditionally, just like andThen.
        method.invoke();
    }

    /**
     * Defines the consumer that shall be called only if the condition of the initial call did
     * <b>not</b> get fulfilled. Please note that the <i>element</i> argument is usually the same
     * that was used in the initial call. The reason for the argument to be necessary is that there
     * need to be the same type or a deriving between the initial consumer and the <b>else</b>
     * consumer. For simple uses that the same object is only of interest this extra parameter
     * can be neglected just as follows:
     * <code>
     *     ...
     *         .orElse(element -> element.doSomething())
     * </code>
     * Of course there are lambdas which do not use their parameter in the call
     * @param element The original instance of the initial call
     * @param consumer The otherwise consumer to be called on the object defined in the initial call
     * @param <T> The type of the given object
     * @throws E An exception, may be thrown when calling <i>consumer</i>
     */
    public <T> void orElse(T element, ObjectConsumer<T, E> consumer) throws E {
        // The element is handed to the consumer as given, even when it is null.
        consumer.consume(element);
    }
}
