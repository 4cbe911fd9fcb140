/*
 * Runs a qualifying insert, update or delete on PostgreSQL by bulk-loading the rows into a
 * temporary table with binary COPY and then running one set-based statement against the real
 * table. generalPgSqlBatchInfo builds the temp-table DDL, the COPY command and the index
 * statements from the column definitions, and clears the pass flag for unsupported types.
 * generalBatchSql then adds the final statement. batchByCopyFromTb executes all of them, in that
 * order, on one connection. The only state shared between calls is pgBatchSize, which is
 * process-wide and updated from configuration.
 */
package kd.bos.xdb.highbatch.pgseries;

import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.bos.xdb.highbatch.BatchSqlType;
import kd.bos.xdb.highbatch.HighBatchConfig;
import kd.bos.xdb.highbatch.HighBatchResult;
import kd.bos.xdb.tablemanager.meta.Column;

import org.postgresql.copy.CopyIn;
import org.postgresql.copy.CopyManager;
import org.postgresql.copy.PGCopyOutputStream;
import org.postgresql.core.BaseConnection;
import org.postgresql.util.ByteConverter;

public class PostgreSqlHighBatch {

  private static final Log log = LogFactory.getLog(PostgreSqlHighBatch.class);

  /**
   * Shared instance; the methods keep no per-call state in fields.
   */
  public final static PostgreSqlHighBatch instance = new PostgreSqlHighBatch();
  
  private static int pgBatchSize=50000;

  static
  {
      // A configured value below 1000, for example 500, is replaced by 50000 with a warning.
      ConfigurationUtil.observeInteger("db.pg.high.batchSize", pgBatchSize,value ->{
          if(value <1000) {
              value=50000;
              log.warn("db.pg.highBatchSize value is less than 1000, will be reset to 50000.");
          }
          pgBatchSize=value;
      });
  }

  // 将 1970 纪元秒转换为以 2000年1月1日 为起点的 postgres 纪元秒
  private long toPgSecs(long seconds){
      // Input is seconds since 1970 UTC. For example, 946684801 becomes 1, meaning one second
      // after the PostgreSQL epoch.
      long secs = seconds;
      // postgres 纪元起点是 : 2000年1月1日
      secs -= 946684800L;

      // 早于 1582年10月 格里高利历切换的日期，做历法调整
      if(secs < -13165977600L) {
          // 切换时跳过的 10 天
          secs -= 864000L;

          // 早于 1500年 的日期，按每百年调整一天，每四个百年少调整一天
          if(secs < -15773356800L) {
              // For dates below the second threshold, years is the distance below it divided by
              // the constant, plus one, reduced by a quarter of itself. That many days are then
              // added back.
              int years = (int)((secs + 15773356800L) / -3155823050L);
              years += 1;
              years -= years/4;
              // 转换为 SECONDSPERDAY = 86400
              secs +=  years * 86400L;
          }
      }
      return secs;
  }

  // 写到需要 copy 文件中，用二进制写
  private void writeByCopyfrom(PGCopyOutputStream pgout, List<Column> coldefList, List<Object[]> rows)
     throws IOException {
    // The finally block always writes the trailer and closes the writer, which also closes pgout,
    // so the COPY stream is ended even when a value throws.
    DataOutputStream writer = null;
    try {
      writer = new DataOutputStream(pgout);

      // 批量写入
      int j = 0;
      // postgres COPY 二进制格式的文件头标识
      byte HEADER_SIGN_PART[] = {
              80, 71, 67, 79
              , 80, 89, 10, -1
              , 13, 10, 0};
      // 写入规定文件头，没有数据行时也写，使结束标记前总有文件头
      writer.write(HEADER_SIGN_PART);
      // Two 32-bit zero fields finish the header of the binary COPY format: the flags and the
      // header-extension length.
      writer.writeInt(0);
      writer.writeInt(0);
      if (!rows.isEmpty()) {
        for (Object[] row : rows) {
          // 每条记录先写列数
          writer.writeShort(coldefList.size());
          for (int i = 0; i < row.length; i++) {
            Object item = row[i];
            if (item == null) {
              // In binary COPY, a length of -1 with no data bytes means NULL, so null values skip
              // the type check.
              writer.writeInt(-1);
              continue;
            }

            Column fieldDef = coldefList.get(i);
            // Each value is written as a 32-bit byte length followed by its bytes in big-endian
            // order, which is how DataOutputStream writes them. The Java type must match the
            // column type exactly, so an Integer in an int8 column throws.
            switch (fieldDef.getDataType()) {
              case "int2": {
                if (item instanceof Short) {
                  writer.writeInt(2);
                  writer.writeShort((Short) item);
                } else {
                  String msg = "Column type mismatch, expected '[Short]' but was '[" + item.getClass() + "]'";
                  throw new RuntimeException(msg);
                }
                break;
              }
              case "int4": {
                if (item instanceof Integer) {
                  writer.writeInt(4);
                  writer.writeInt((Integer) item);
                } else {
                  String msg = "Column type mismatch, expected '[Integer]' but was '[" + item.getClass() + "]'";
                  throw new RuntimeException(msg);
                }
                break;
              }
              case "int8": {
                if (item instanceof Long) {
                  writer.writeInt(8);
                  writer.writeLong((Long) item);
                } else {
                  String msg = "Column type mismatch, expected '[Long]' but was '[" + item.getClass() + "]'";
                  throw new RuntimeException(msg);
                }
                break;
              }
              case "numeric": {
                if (item instanceof BigDecimal) {
                  BigDecimal value = (BigDecimal) item;
                  // numeric 按二进制格式写入
                  byte[] amountBytes = ByteConverter.numeric(value);
                  writer.writeInt(amountBytes.length);
                  writer.write(amountBytes);
                } else {
                  String msg = "Column type mismatch, expected '[BigDecimal]' but was '[" + item.getClass() + "]'";
                  throw new RuntimeException(msg);
                }
                break;
              }
              case "timestamp": {
                if (item instanceof Date) {
                  writer.writeInt(8);
                  LocalDateTime ttime =
                          ((Date) item).toInstant().atZone(ZoneId.systemDefault())
                          .toLocalDateTime();

                  Instant instant = ttime.atZone (
                          ZoneId.systemDefault()
                  ).toInstant();
                  // Example with the JVM zone at UTC+8: a Date at 2000-01-01T00:00:00.123Z has
                  // epoch second 946684800 and offset 28800. toPgSecs(946713600) is 28800, and the
                  // value written is 28800000000+123000 microseconds, which is 08:00:00.123 on the
                  // local wall clock.
                  long timeinseconds = instant.getEpochSecond();
                  // The offset of the JVM's zone moves the instant to its wall-clock time, which is
                  // what the normal batch stores in a timestamp column.
                  long offsec = ttime.atZone(ZoneId.systemDefault()).getOffset()
                      .getTotalSeconds();

                  // Whole seconds, then the fraction in microseconds, so milliseconds are kept.
                  long secs = toPgSecs(timeinseconds + offsec);
                  writer.writeLong(TimeUnit.SECONDS.toMicros(secs) + instant.getNano() / 1000);
                } else {
                  String msg = "Column type mismatch, expected '[Date]' but was '[" + item.getClass() + "]'";
                  throw new RuntimeException(msg);
                }
                break;
              }
              case "bpchar":
              case "varchar":
              case "text": {
                if (item instanceof String) {
                  String stmp = (String) item;
                  // 此编码不含 bom 头
                  byte[] utf8Bytes = stmp.getBytes(StandardCharsets.UTF_8);
                  writer.writeInt(utf8Bytes.length);
                  writer.write(utf8Bytes);
                } else {
                  String msg = "Column type mismatch, expected '[String]' but was '[" + item.getClass() + "]'";
                  throw new RuntimeException(msg);
                }
                break;
              }
              case "bytea": {
                if (item instanceof byte[]) {
                  byte[] blob = (byte[]) item;
                  writer.writeInt(blob.length);
                  writer.write(blob);
                } else {
                  String msg = "Column type mismatch, expected '[byte[]]' but was '[" + item.getClass() + "]'";
                  throw new RuntimeException(msg);
                }
                break;
              }
              default: {
                // This list of types matches the one generalPgSqlBatchInfo accepts, and any other
                // type stops the whole COPY with an exception.
                String msg = "Unsupported data type '[" + fieldDef.getDataType() + "]' for column '[" + fieldDef.getColumnName() + "]'";
                throw new RuntimeException(msg);
              }
            }
          }
          j++;
          if (j % pgBatchSize == 0 && j < pgBatchSize) {
            writer.writeShort(-1);
            writer.close();
            writer = new DataOutputStream(pgout);
          }
        }

      }
    } finally {
      if (writer != null) {
        // A 16-bit -1 is the trailer that ends binary COPY data.
        writer.writeShort(-1);
        writer.close();
      }
    }
  }

  /**
   * Example: for table t_a with columns fid int8, fname varchar(50) and famount numeric(23,10),
   * this builds "Create TEMPORARY table tmt_a(fid int8,fname varchar(50),famount numeric(23,10))ON
   * COMMIT DROP " and "COPY tmt_a(fid,fname,famount) from STDIN BINARY".
   */
  public void generalPgSqlBatchInfo(HighBatchResult highBatchResult, String indexFields) {
    // 设置临时表名称
    String tempTable = String.format("tm%s", highBatchResult.getTable());
    // 生成的数据库创建表sql语句
    StringBuilder createTemptbSql = new StringBuilder();
    // 生成copy命令
    StringBuilder copyFromTbCmd = new StringBuilder();

    // 构建创建表字符串
    createTemptbSql.append(String.format("Create TEMPORARY table %s(", tempTable));
    // 构建copy命令字符串
    copyFromTbCmd.append(String.format("COPY %s(", tempTable));
    
    // 列字符串
    StringBuilder colFields = new StringBuilder();
    // 对语句中每个列解析，判断是否是支持
    for(Column column :highBatchResult.getColdefList()) {
      String columnName = column.getColumnName();
      String dataType = column.getDataType();
      long dataLength = column.getDataLength();
      int dataScale = column.getDataScale();
      int dataPrecision = column.getDataPrecision();

      colFields.append(String.format("%s,",columnName));

      // 字段名称和数据类型
      createTemptbSql.append(columnName).append(" ").append(dataType);

      switch(dataType) {
        // 不带精度和长度
        case "int2":
        case "int4":
        case "int8":
        case "timestamp":
        case "text":
        case "bytea":
          break;
        // 需要精度和标度
        case "numeric":{
          // A nonzero scale gives (precision,scale). A scale of 0 with a precision gives
          // (precision). When both are 0, the column is an unconstrained numeric.
          if(dataScale != 0) {
            createTemptbSql.append('(')
                    .append(dataPrecision)
                    .append(',')
                    .append(dataScale)
                    .append(')');
          }else if (dataPrecision != 0){
            createTemptbSql.append('(').append(dataPrecision).append(")");
          }
          break;
        }
        // 需要指定长度
        case "bpchar"://char
        case "varchar":
        {
          // A length of 0 leaves the type without a limit, for example plain varchar.
          if(dataLength != 0) {
            createTemptbSql.append('(')
                    .append(dataLength).append(')');
          }
          break;
        }
        default:{
          // The loop keeps going after an unsupported type, so every unsupported column is
          // reported before the return below.
          highBatchResult.getFailedMsg().append("Unsupported data type '[").append(column.getDataType()).append("]' for column '[").append(column.getColumnName()).append("]'").append(System.lineSeparator());
          highBatchResult.setHighBatch(false);
        }
      }

      createTemptbSql.append(",");
    }
    
    // Returns before any PgSqlBatchInfo is stored, so getPgSqlBatchInfo stays null whenever any
    // column type is unsupported.
    if(!highBatchResult.isHighBatch()) {
      return;
    }
    
    // 移除掉最后的逗号
    createTemptbSql.deleteCharAt(createTemptbSql.length()-1);
    colFields.deleteCharAt(colFields.length()-1);

    // 构建完成的创建临时表sql语句
    createTemptbSql.append(")ON COMMIT DROP ");
    // 最终的copy命令
    copyFromTbCmd.append(colFields).append(") from STDIN BINARY");

    PgSqlBatchInfo sqlobj = new PgSqlBatchInfo();
    
    sqlobj.CopyFromTbCmd=copyFromTbCmd.toString();
    sqlobj.CreateTempTbsql = createTemptbSql.toString();

    // 如果有索引，匹配创建
    if(!StringUtils.isEmpty(indexFields)) {
      // Each name gives one statement, for example "create index idx_fid on tmt_a(fid)".
      String[] indexFieldArray = indexFields.split(",");
      List<String> createIxSqlList = new ArrayList<>(10);
      for (String field : indexFieldArray) {
        String createIndexSql = String.format("create index idx_%s on %s(%s)",field,tempTable,field);
        createIxSqlList.add(createIndexSql);
      }

      sqlobj.createIxSqlList =  createIxSqlList;
    }
    highBatchResult.setPgSqlBatchInfo(sqlobj);
  }
  
  /**
   * Needs the PgSqlBatchInfo stored by generalPgSqlBatchInfo and does nothing when the flag is
   * false. physicalTable is the real target table, while the temp name comes from getTable.
   * Example for an insert: "insert into t_a(fid,fname) select fid,fname from tmt_a".
   */
  public void generalBatchSql(HighBatchResult highBatchResult, String physicalTable) {
    if(highBatchResult.isHighBatch()) {
      String tempTable = String.format("tm%s", highBatchResult.getTable());
      BatchSqlType batchSqlType = highBatchResult.getBatchSqlType();
      PgSqlBatchInfo pgSqlBatchInfo = highBatchResult.getPgSqlBatchInfo();
      List<String> colFieldList = highBatchResult.getFieldList();
      List<String> whereFieldList = highBatchResult.getConditionFieldList();
      
      StringBuilder batchSql = new StringBuilder();
      switch(batchSqlType) {
        case insert:
        {
          // 构建批量插入sql语句
          // insert into tb(col1,col2,...) select col1,col2,... from tmptb
          String colFields = String.join(",",colFieldList);
          batchSql.append("insert into ").append(physicalTable).append("(").append(colFields)
               .append(") ").append("select ").append(colFields).append(" from ").append(tempTable);
          break;
        }
        case update:
        {
          // 构建批量更新语句
          //  UPDATE tb t SET col1=tm.col1, col2=tm.col2..  FROM tmptb tm WHERE t.id1=tm.id1 AND t.id2=tm.id2 ...
          batchSql.append("update ").append(physicalTable)
                  .append(" t ").append("set ").append(getUpdateSetSql(colFieldList))
                  .append(" from ").append(tempTable).append(" tm where ")
                  .append(getWhereConditionSql(whereFieldList));
          break;
        }
        case delete:
        {
          // 批量删除语句
          // delete from tb t using tmptb tm where t.c1=tm.c1
          batchSql.append("delete from ").append(physicalTable).append(" t ")
                  .append("using ").append(tempTable).append(" tm where ")
                  .append(getWhereConditionSql(whereFieldList));
          break;
        }
        // For the other type, the flag is cleared and batchSql is still assigned, as an empty
        // string.
        default:{
          highBatchResult.getFailedMsg().append("Unsupported sql type '").append(batchSqlType.name()).append("'")
                  .append(System.lineSeparator());
          highBatchResult.setHighBatch(false);
        }
      }
      pgSqlBatchInfo.batchSql = batchSql.toString();
    }
  }

  // 构建批量操作，比较的条件，比如 t.id1=tm.id1 and t.id2=tm.id2
  String getWhereConditionSql(List<String> whereFieldList){
    List<String> whereConditionList = new ArrayList<>(10);
    for (String field : whereFieldList){
      whereConditionList.add("t."+field+"="+"tm."+field);
    }
    String whereConditionSql = String.join(" and ",whereConditionList);
    return whereConditionSql;
  }

  // 构建批量操作，设置的值集合，比如 col1=tm.col1,col2=tm.col2
  String getUpdateSetSql(List<String> colFieldList){
    List<String> updateSetList = new ArrayList<>(10);
    for (String field : colFieldList){
      updateSetList.add(field+"="+"tm."+field);
    }
    String updateSetSql = String.join(",",updateSetList);
    return updateSetSql;
  }

  
  /**
   * Requires both generation methods to have run with the flag still true. The steps run in a
   * fixed order: create the temp table, COPY the rows, build the indexes after loading, then run
   * the set-based statement. All of them use one connection because the temp table is visible only
   * to its own session.
   */
  public int[] batchByCopyFromTb(Connection conn, List<Object[]> paramsList,
      HighBatchResult highBatchResult) throws SQLException, IOException {
    // CopyManager needs the driver's BaseConnection; unwrap throws SQLException if conn does not
    // wrap one.
    BaseConnection pgConn = conn.unwrap(BaseConnection.class);
    PgSqlBatchInfo pgSqlBatchInfo = highBatchResult.getPgSqlBatchInfo();

    try (Statement statement = pgConn.createStatement()) {
      // create temp table
      statement.execute(pgSqlBatchInfo.CreateTempTbsql);
      CopyManager cm = new CopyManager(pgConn);
      CopyIn copyin = cm.copyIn(pgSqlBatchInfo.CopyFromTbCmd);
      try (PGCopyOutputStream pgout = new PGCopyOutputStream(copyin)) {
        writeByCopyfrom(pgout, highBatchResult.getColdefList(), paramsList);
      }

      // index
      List<String> createIxSqlList = pgSqlBatchInfo.createIxSqlList;
      if (createIxSqlList != null && !createIxSqlList.isEmpty()) {
        for (String createIx : createIxSqlList) {
          // create index
          statement.execute(createIx);
        }
      }
      // batchSql
      statement.execute(pgSqlBatchInfo.batchSql);
      int N = paramsList.size();
      // The counts come from the input size, not from rows actually affected. In batch mode, 3
      // rows give {3}; otherwise they give {1,1,1}, one entry per row as executeBatch returns.
      if(HighBatchConfig.isBatchMode()){
        return new int[] { N };
      }
      
      int[] ret = new int[N];
      Arrays.fill(ret, 1);
      return ret;
    }
  }
}
