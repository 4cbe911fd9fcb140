/*
 * Base runtime exception of the library; ExceptionUtil.wrap(String) creates it directly, and
 * checked causes are wrapped in a subclass of it.
 */
package kd.bos.xdb.exception;

/**
 * 通用的XDB异常(非受检)。
 */
public class XdbException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public XdbException(String message) {
		super(message);
	}

	public XdbException(String message, Throwable cause) {
		super(message, cause);
	}
}
