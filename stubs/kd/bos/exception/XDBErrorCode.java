// Stand-in for the maker's exception module (kd.bos.exception): the sharding (XDB) error codes the
// library uses. The library passes the full message as the single argument.
package kd.bos.exception;

public class XDBErrorCode {
	private static final String P = "bos.xdb.";
	public static final ErrorCode exceedShardingTableQueryLimit = new ErrorCode(P + "exceedShardingTableQueryLimit", "{0}");
	public static final ErrorCode xdbArchiveWritedUnmodifiable = new ErrorCode(P + "archiveWritedUnmodifiable", "{0}");
	public static final ErrorCode xdbDeleteShardingColumn = new ErrorCode(P + "deleteShardingColumn", "{0}");
	public static final ErrorCode xdbDeleteShardingTable = new ErrorCode(P + "deleteShardingTable", "{0}");
	public static final ErrorCode xdbLogTableWritedUnmodifiable = new ErrorCode(P + "logTableWritedUnmodifiable", "{0}");
	public static final ErrorCode xdbMultiDBWrited = new ErrorCode(P + "multiDBWrited", "{0}");
	public static final ErrorCode xdbRouteInconsistency = new ErrorCode(P + "routeInconsistency", "{0}");
	public static final ErrorCode xdbShardingCommon = new ErrorCode(P + "shardingCommon", "{0}");
	public static final ErrorCode xdbSqlRWTimeOut = new ErrorCode(P + "sqlRWTimeOut", "{0}");
	public static final ErrorCode xdbUpdateMoveRowLimited = new ErrorCode(P + "updateMoveRowLimited", "{0}");
}
