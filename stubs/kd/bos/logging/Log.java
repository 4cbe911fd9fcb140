// Stand-in for the maker's logging module (kd.bos.logging): the log the library writes to. Messages may
// carry {} placeholders filled with the arguments; a trailing Throwable argument is logged as the cause.
package kd.bos.logging;

public interface Log {
	boolean isInfoEnabled();

	void info(String msg);

	void info(String msg, Object... args);

	void warn(String msg);

	void warn(String msg, Throwable t);

	void warn(String msg, Object... args);

	void error(String msg);

	void error(String msg, Throwable t);

	void error(String msg, Object... args);
}
