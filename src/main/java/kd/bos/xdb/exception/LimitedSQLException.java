/*
 * Reports SQL that the sharding rules reject as a KDException, so it carries a platform ErrorCode
 * alongside the message.
 */
package kd.bos.xdb.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 分片规则禁止的SQL(跨库写、归档写、删除分片表或分片属性、分片数量过载等)。
 */
public class LimitedSQLException extends KDException {
	private static final long serialVersionUID = 1L;

	public LimitedSQLException(ErrorCode code, String message) {
		super(code, message);
	}
}
