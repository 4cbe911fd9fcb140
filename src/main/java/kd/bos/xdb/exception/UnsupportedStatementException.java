/*
 * Unchecked XdbException that holds only a message text.
 */
package kd.bos.xdb.exception;

/**
 * 分片解析不支持的语句。
 */
public class UnsupportedStatementException extends XdbException {
	private static final long serialVersionUID = 1L;

	public UnsupportedStatementException(String message) {
		super(message);
	}
}
