// Stand-in for the maker's logging module (kd.bos.logging): hands on to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
	public static Log getLog(Class<?> type) {
		return new JdkLog(Logger.getLogger(type.getName()));
	}

	private static class JdkLog implements Log {
		private final Logger logger;

		JdkLog(Logger logger) {
			this.logger = logger;
		}

		private void out(Level level, String msg, Throwable t) {
			logger.logp(level, logger.getName(), null, msg, t);
		}

		// fills the {} placeholders in turn; a trailing Throwable is the cause
		private void log(Level level, String msg, Object[] args) {
			if (!logger.isLoggable(level))
				return;
			Throwable cause = null;
			int n = args == null ? 0 : args.length;
			if (n > 0 && args[n - 1] instanceof Throwable)
				cause = (Throwable) args[--n];
			StringBuilder sb = new StringBuilder();
			int from = 0, i = 0, p;
			while (i < n && (p = msg.indexOf("{}", from)) >= 0) {
				sb.append(msg, from, p).append(args[i++]);
				from = p + 2;
			}
			out(level, sb.append(msg.substring(from)).toString(), cause);
		}

		public boolean isInfoEnabled() {
			return logger.isLoggable(Level.INFO);
		}

		public void info(String msg) {
			out(Level.INFO, msg, null);
		}

		public void info(String msg, Object... args) {
			log(Level.INFO, msg, args);
		}

		public void warn(String msg) {
			out(Level.WARNING, msg, null);
		}

		public void warn(String msg, Throwable t) {
			out(Level.WARNING, msg, t);
		}

		public void warn(String msg, Object... args) {
			log(Level.WARNING, msg, args);
		}

		public void error(String msg) {
			out(Level.SEVERE, msg, null);
		}

		public void error(String msg, Throwable t) {
			out(Level.SEVERE, msg, t);
		}

		public void error(String msg, Object... args) {
			log(Level.SEVERE, msg, args);
		}
	}
}
