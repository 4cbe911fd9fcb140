// Stand-in for the maker's exception module (kd.bos.exception): the platform's error codes the library uses.
package kd.bos.exception;

public class BosErrorCode {
	public static final ErrorCode mqException = new ErrorCode("bos.mqException", "MQ error: {0}");
}
