/*
 * Contract for an engine that runs the SQL of a sharding result itself and returns one merged
 * result set.
 */
package kd.bos.xdb.mergeengine;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 合并引擎：自行执行分片查询并合并结果。
 */
public interface MergeEngine {

	ResultSet merge(ExecutionContext ctx) throws SQLException;
}
