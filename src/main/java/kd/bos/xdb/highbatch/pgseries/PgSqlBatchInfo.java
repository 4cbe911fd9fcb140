/*
 * Carries the SQL generated for one PostgreSQL batch: the temp-table DDL, the binary COPY command,
 * the final set-based statement and optional index statements.
 */
package kd.bos.xdb.highbatch.pgseries;

import java.util.List;

public class PgSqlBatchInfo {
   // 创建临时表的sql语句
   public String CreateTempTbsql;
   // 将数据copy到数据库创建的临时表中对应的命令
   public String CopyFromTbCmd;
   
   // 批量操作的sql语句
   public String batchSql;
  
   // 根据index索引字段创建索引
   public List<String> createIxSqlList;
}
