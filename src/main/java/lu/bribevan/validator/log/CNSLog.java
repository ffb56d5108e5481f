/*
 * Static logging facade over a singleton that holds a fixed array of Logger sinks. init builds the
 * singleton at app start and, given a context, installs it as the main thread's uncaught-exception
 * handler, keeping the previous handler to chain to. Every static entry point is synchronized on
 * the class and goes through instance(). If init was never called, instance() falls back to a
 * logcat-only setup with no crash handler. doLog sends an entry to each logger that enables its
 * level.
 */
package lu.bribevan.validator.log;

import android.content.Context;
import android.view.View;

import lu.bribevan.validator.app.CNSValidatorApp;

public final class CNSLog implements Thread.UncaughtExceptionHandler
{
	private static CNSLog inst;
	private final Logger[] loggers;
	private Thread.UncaughtExceptionHandler origExceptionHandler;

	public static void init(Context context, Logger[] loggers)
	{
		inst = new CNSLog(loggers, context);
	}

	private CNSLog(Logger[] loggers, Context context)
	{
		this.loggers = loggers;
		if(context != null) {
			this.origExceptionHandler = context.getMainLooper().getThread().getUncaughtExceptionHandler();
			context.getMainLooper().getThread().setUncaughtExceptionHandler(this);
		}
	}

	private static CNSLog instance()
	{
		if(inst == null) {
			init(null, new Logger[] { new LogcatLogger() });
			// init has already set inst, so this nested call passes through instance() without
			// re-entering the fallback.
			w("ServiceLog", "ServiceLog must me initialized, call init from app onceate");
		}
		return inst;
	}

	private void doLog(LogLevel level, String tag, String msg, Throwable ex)
	{
		Logger[] loggers = instance().loggers;

		for(Logger logger : loggers)
			if(logger.isEnabled(level))
				logger.log(level, tag, msg, ex);
	}

	private void doSaveInstance()
	{
		Logger[] loggers = instance().loggers;

		for(Logger logger : loggers)
			logger.saveInstance();
	}

	public static synchronized Logger getLoggerByClass(Class<?> clazz) {
		// Matches the first logger whose class equals clazz or is a superclass of it, and returns
		// null when none does.
		for(Logger logger : instance().loggers)
			if (logger.getClass().isAssignableFrom(clazz))
				return logger;
		return null;
	}

	public static synchronized void log(LogLevel level, String tag, String msg, Throwable ex)
	{
		instance().doLog(level, tag, msg, ex);
	}

	public static synchronized void i(String tag, String msg)
	{
		CNSLog.log(LogLevel.INFO, tag, msg, null);
	}

	public static synchronized void w(String tag, String msg, Throwable ex)
	{
		CNSLog.log(LogLevel.WARNING, tag, msg, ex);
	}

	public static synchronized void w(Throwable ex)
	{
		// The empty tag and message become "[EMPTY]" in LoggerBase subclasses.
		CNSLog.log(LogLevel.WARNING, "", "", ex);
	}

	public static synchronized void w(String tag, String msg)
	{
		w(tag, msg, null);
	}

	public static synchronized void e(String tag, String msg, Throwable ex)
	{
		CNSLog.log(LogLevel.ERROR, tag, msg, ex);
	}

	public static synchronized void e(String tag, Throwable ex)
	{
		CNSLog.log(LogLevel.ERROR, tag, "", ex);
	}

	public static synchronized void e(String tag, String msg)
	{
		CNSLog.log(LogLevel.ERROR, tag, msg, null);
	}

	public static synchronized void e(Throwable ex)
	{
		CNSLog.log(LogLevel.ERROR, "", "", ex);
	}

	public static synchronized void v(String tag, String msg)
	{
		CNSLog.log(LogLevel.VERBOSE, tag, msg, null);
	}
	public static synchronized void v(String msg)
	{
		CNSLog.log(LogLevel.VERBOSE, "VERBOSE", msg, null);
	}

	public static synchronized void saveInstance()
	{
		instance().doSaveInstance();
	}

	public void uncaughtException(Thread thread, Throwable throwable) {
		View view = new View(CNSValidatorApp.getContext());
		// In edit mode the trace is only printed, and the previous handler is not called.
		if(view.isInEditMode())
			throwable.printStackTrace();
		else {
			doLog(LogLevel.ERROR, "uncaughtException", null, throwable);

			// Forwarding after logging lets the previously installed handler still run.
			if (origExceptionHandler != null)
				origExceptionHandler.uncaughtException(thread, throwable);
		}
	}
}
