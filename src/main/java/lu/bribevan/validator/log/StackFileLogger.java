/*
 * Buffers formatted entries in memory and appends them to a file in the app's files directory. log
 * writes the buffer out on the twentieth buffered entry or at once on an ERROR, and saveInstance
 * and getLogFile also flush it. When the buffer plus the existing file would reach 512 KiB, the
 * file is truncated instead of appended to. A locale header line is written whenever the file
 * starts fresh. The buffer is cleared after every dump attempt, even a failed one, so a failed
 * write drops those entries.
 */
package lu.bribevan.validator.log;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lu.bribevan.validator.app.CNSValidatorApp;

public final class StackFileLogger extends LoggerBase
{
	private static final String LOG_FILE        = "pro.mcl";
	private static final String UPLOAD_LOG_FILE = "st_log";
	private static final String NEW_LINE        = "\n";
	private static final String INFO_SEPARATOR  = " - ";

	private static final long MAX_DUMP_FILE_SIZE = 512 * 1024; // 512k
	private static final int DUMP_TRIGGER = 20;
	private static final DateFormat logTsFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US);

	/**
	 * Entries buffered since the last dump; resetCollector zeroes it together with the buffer.
	 */
	private int count;
	private StringBuffer collector;

	public StackFileLogger()
	{
		resetCollector();
	}

	private void resetCollector()
	{
		collector = new StringBuffer(512);
		count = 0;
	}

	private String getNowTs() { return logTsFormat.format(new Date()); }

	/**
	 * Each entry is the timestamp, tag, level and message joined by " - ". For an exception, its
	 * text and stack trace follow, and a blank line ends the entry.
	 */
	private void appendEntry(LogLevel level, String tag, String msg, Throwable ex)
	{
		collector.append(getNowTs()).append(INFO_SEPARATOR)
				.append(safeString(tag)).append(INFO_SEPARATOR)
				.append(level.toString()).append(INFO_SEPARATOR)
				.append(safeString(msg))
				.append(NEW_LINE);
		if(ex != null) {
			collector.append(ex.toString());
			collector.append(NEW_LINE);
			// The stack trace is copied into the buffer through an OutputStream that appends each
			// written byte as a char.
			ex.printStackTrace(new PrintStream(new OutputStream() {
				@Override
				public void write(int ch) throws IOException {
					collector.append((char) ch);
				}
			}));
		}
		collector.append(NEW_LINE);
	}

	private void dumpSystemInfo(FileOutputStream fileStream)
	{
		try
		{
			Context context = CNSValidatorApp.getContext();
			Locale locale = context.getResources().getConfiguration().locale;
			if(locale != null) {
				fileStream.write("L - ".getBytes());
				fileStream.write(locale.toString().getBytes());
				fileStream.write("\n".getBytes());
			}

		} catch (Exception ignored) {}
	}

	private void dump()
	{
		Context context = CNSValidatorApp.getContext();
		File file = new File(context.getFilesDir(), LOG_FILE);

		byte[] streamData = collector.toString().getBytes(StandardCharsets.UTF_8);
		// Sizes are checked before the stream opens: a 520000-byte file plus a 5000-byte buffer
		// reaches 524288, so the file is overwritten rather than appended to.
		boolean overwrite = streamData.length + file.length() >= MAX_DUMP_FILE_SIZE;
		// The stream is closed even when a write fails.
		try (FileOutputStream fileStream = new FileOutputStream(file, !overwrite))
		{

			// The header goes at the start of a truncated file, or of a file that is new or empty.
			if(overwrite || file.length() == 0)
				dumpSystemInfo(fileStream);

			fileStream.write(streamData);
			fileStream.flush();
		}
		catch (Exception ignored) {}
		finally
		{
			resetCollector();
		}
	}

	private void dump(LogLevel level, String tag, String msg, Throwable ex)
	{
		appendEntry(level, tag, msg, ex);
		dump();
	}

	@Override
	public synchronized void log(LogLevel level, String tag, String msg, Throwable ex)
	{
		// The pre-increment makes the twentieth call since the last reset dump all twenty entries,
		// and an ERROR dumps at once whatever the count.
		if (++count >= DUMP_TRIGGER || level == LogLevel.ERROR)
			dump(level, tag, msg, ex);
		else
			appendEntry(level, tag, msg, ex);
	}

	@Override
	public boolean isEnabled(LogLevel l)
	{
		// VERBOSE entries are never accepted.
		if (l == LogLevel.VERBOSE)
			return false;
		return true;
	}

	@Override
	public synchronized File createUploadFile() throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void saveInstance()
	{ 
		super.saveInstance();
		dump();
	}
	
	@Override
	public synchronized File getLogFile()
	{
		// Flushing first means the returned file holds every buffered entry.
		dump();
		Context context = CNSValidatorApp.getContext();
		return new File(context.getFilesDir(), LOG_FILE);
	}

	@Override
	public boolean isUploadSupported() { return false; }
}
