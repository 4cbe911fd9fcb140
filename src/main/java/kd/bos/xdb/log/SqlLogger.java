package kd.bos.xdb.log;

/**
 * The caller's sink for the SQL log, installed with XDBLog.setSqlLogger.
 */
public interface SqlLogger {

	void logMessage(String message);
}
