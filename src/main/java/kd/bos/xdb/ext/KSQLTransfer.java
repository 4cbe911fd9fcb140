/*
 * Caller-supplied hook that rewrites SQL for a given DBType; translation failures surface as
 * SQLException.
 */
package kd.bos.xdb.ext;

import java.sql.SQLException;

import kd.bos.xdb.datasource.DBType;

/**
 * 调用方提供的KSQL翻译：不使用KSQL时把SQL翻译成目标数据库的方言。
 */
public interface KSQLTransfer {
    String trans(String sql, DBType dbType) throws SQLException;
}
