// Stand-in for the maker's exception module (kd.bos.exception): an error code with its message pattern
// (java.text.MessageFormat, filled with the exception's arguments).
package kd.bos.exception;

import java.io.Serializable;

public class ErrorCode implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String code;
	private final String message;

	public ErrorCode(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return code;
	}
}
