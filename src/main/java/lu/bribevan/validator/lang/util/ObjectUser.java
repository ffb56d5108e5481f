/*
 * Static helpers that pass a value to an ObjectConsumer in one of four ways: always, only when it
 * is non-null, only when an ObjectCondition accepts it, or only when it is an instance of a class.
 * Checked exceptions from the consumer propagate to the caller.
 */
package lu.bribevan.validator.lang.util;

public final class ObjectUser {

	private ObjectUser() { }

	public static <T, E extends Exception> void useObject(T t, ObjectConsumer<T, E> consumer) throws E {
		consumer.consume(t);
	}

	public static <T, E extends Exception> boolean useNonNull(T t, ObjectConsumer<T, E> consumer) throws E {
		if(t != null) {
			consumer.consume(t);
			return true;
		}
		return false;
	}

	public static <T, E extends Exception> boolean useObjectWhen(T t, ObjectCondition<T> condition, ObjectConsumer<T, E> consumer) throws E {
		if(condition.accept(t)) {
			consumer.consume(t);
			return true;
		}
		return false;
	}

	/**
	 * isInstance is false for null, so a null o never reaches the consumer.
	 */
	public static <T, E extends Exception> void optCast(Class<T> clazz, Object o, ObjectConsumer<T, E> consumer) throws E {
		if(clazz.isInstance(o))
			consumer.consume((T) o);
	}
}
