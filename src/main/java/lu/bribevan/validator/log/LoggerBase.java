/*
 * Shared Logger defaults: saveInstance does nothing, getLogFile returns null, and safeString
 * replaces null or empty text with the marker "[EMPTY]".
 */
package lu.bribevan.validator.log;

import android.text.TextUtils;

import java.io.File;

public abstract class LoggerBase implements Logger
{
	private final static String EMPTY_STRING = "[EMPTY]";

	@Override
	public void saveInstance() { }

	protected final String safeString(String str) { return TextUtils.isEmpty(str) ? EMPTY_STRING : str; }
	
	@Override
	public synchronized File getLogFile() { return null; }
}
