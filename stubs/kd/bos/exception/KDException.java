// Stand-in for the maker's exception module (kd.bos.exception): the platform's coded, unchecked
// business exception; its message is the error code's pattern filled with the arguments.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KDException(ErrorCode code, Object... args) {
		this(null, code, args);
	}

	public KDException(Throwable cause, ErrorCode code, Object... args) {
		super(format(code, args), cause);
	}

	private static String format(ErrorCode code, Object[] args) {
		if (code == null)
			return null;
		return args == null || args.length == 0 ? code.getMessage() : MessageFormat.format(code.getMessage(), args);
	}
}
