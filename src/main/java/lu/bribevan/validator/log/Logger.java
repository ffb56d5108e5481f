/*
 * Contract for a log sink: writing entries, level filtering, optional upload files, flushing via
 * saveInstance and exposing a log file.
 */
package lu.bribevan.validator.log;

import java.io.File;

public interface Logger
{
	void log(LogLevel level, String tag, String msg, Throwable ex);
	boolean isEnabled(LogLevel level);
	boolean isUploadSupported();
	File createUploadFile() throws UnsupportedOperationException;
	void saveInstance();
	File getLogFile();
}
