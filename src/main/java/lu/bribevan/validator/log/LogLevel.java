/*
 * Severity levels passed to Logger.log and Logger.isEnabled.
 */
package lu.bribevan.validator.log;

public enum LogLevel {
	INFO,
	WARNING,
	ERROR,
	VERBOSE,
	;
}
