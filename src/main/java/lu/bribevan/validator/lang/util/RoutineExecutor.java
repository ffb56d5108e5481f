/*
 * Chains Routine calls: execute runs the first routine on an input, each next feeds the held
 * result to a routine and wraps the output in a new executor, and get returns the final value.
 */
package lu.bribevan.validator.lang.util;

public final class RoutineExecutor<R> {

	private final R result;

	private RoutineExecutor(R result) { this.result = result; }

	public <RR, EE extends Exception> RoutineExecutor<RR> next(Routine<R, RR, EE> routine) throws EE {
		return new RoutineExecutor<RR>(routine.execute(result));
	}

	/**
	 * When the condition rejects the result, the routine is not run and this same executor is
	 * returned.
	 */
	public <EE extends Exception> RoutineExecutor<R> nextWhen(ObjectCondition<R> condition, Routine<R, R, EE> routine) throws EE {
		if(condition.accept(result))
			return new RoutineExecutor<R>(routine.execute(result));
		return this;
	}

	public R get() {
		return result;
	}

	public static <I, R, E extends Exception> RoutineExecutor<R> execute(I i, Routine<I, R, E> routine) throws E {
		return new RoutineExecutor<R>(routine.execute(i));
	}
}
