/*
 * Writes entries to Android logcat: INFO and VERBOSE go to Log.i, WARNING to Log.w and ERROR to
 * Log.e, with the stack trace when an exception is given. isEnabled is false for every level, so
 * CNSLog's dispatch skips this logger; uploads are not supported.
 */
package lu.bribevan.validator.log;

import android.util.Log;

import java.io.File;
import java.net.UnknownHostException;

public final class LogcatLogger extends LoggerBase
{
	@Override
	public void log(LogLevel level, String tag, String msg, Throwable ex)
	{
		switch(level)
		{
			case INFO:
			case VERBOSE:
				Log.i(safeString(tag), safeString(msg));
				break;
			case WARNING:
				if(ex != null)
					Log.w(safeString(tag), safeString(msg), ex);
				else
					Log.w(safeString(tag), safeString(msg));
				break;
			case ERROR:
				if(ex != null)
					Log.e(safeString(tag), safeString(msg) +
							(ex instanceof  UnknownHostException ? " UnknownHostException" : ""), ex);
				else
					Log.e(safeString(tag), safeString(msg));
				break;
		}
	}

	@Override
	public boolean isEnabled(LogLevel l) { return false; }

	@Override
	public File createUploadFile() throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isUploadSupported() { return false; }
}
