/*
 * Carries the outcome of checking one SQL statement for high-performance batching. It holds a pass
 * flag that starts true, a failure message that collects reasons, the target table, the statement
 * type, the column lists and column definitions, and the PostgreSQL SQL built from them. Checking
 * code clears the flag and appends reasons. PostgreSqlHighBatch then reads the lists and stores
 * its generated statements here.
 */
package kd.bos.xdb.highbatch;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.highbatch.pgseries.PgSqlBatchInfo;
import kd.bos.xdb.tablemanager.meta.Column;

public class HighBatchResult {


  /**
   * Starts true, and any failed check sets it to false; PostgreSqlHighBatch skips SQL generation
   * once it is false.
   */
  private boolean isHighBatch;

  private StringBuilder failedMsg;

  private String table;

  private BatchSqlType batchSqlType;

  /**
   * Columns written by the statement; they become the insert column list or the update SET pairs.
   */
  List<String> fieldList;

  /**
   * Columns matched between the target table and the temp table, as t.col=tm.col, in update and
   * delete.
   */
  List<String> conditionFieldList;
  /***
   * 批量Sql中表的列字段
   * */
  List<Column> coldefList;

  /**
   * Stays null until generalPgSqlBatchInfo finds every column type supported.
   */
  PgSqlBatchInfo pgSqlBatchInfo;
  


  public HighBatchResult() {
      fieldList = new ArrayList<>(10);
      conditionFieldList = new ArrayList<>(10);
      coldefList = new ArrayList<>(10);
      // Starts with a fixed header line so that appended reasons follow it, one per line.
      this.failedMsg = new StringBuilder("DB high-performance batch processing SQL compliance check:").append(System.lineSeparator());
      this.isHighBatch = true;
  }

  public boolean isHighBatch() {
    return isHighBatch;
  }

  public void setHighBatch(boolean isHighBatch) {
    this.isHighBatch = isHighBatch;
  }

  public StringBuilder getFailedMsg() {
    return failedMsg;
  }

  public void setFailedMsg(StringBuilder failedMsg) {
    // Appends to the existing message rather than replacing it, so the header and earlier reasons
    // are kept.
    this.failedMsg.append(failedMsg);
  }

  public String getTable() {
    return table;
  }

  public void setTable(String table) {
    this.table = table;
  }

  public BatchSqlType getBatchSqlType() {
    return batchSqlType;
  }

  public void setBatchSqlType(BatchSqlType batchSqlType) {
    this.batchSqlType = batchSqlType;
  }

  public List<String> getFieldList() {
    return fieldList;
  }

  public void setFieldList(List<String> fieldList) {
    this.fieldList = fieldList;
  }

  public List<String> getConditionFieldList() {
    return conditionFieldList;
  }

  public void setConditionFieldList(List<String> conditionFieldList) {
    this.conditionFieldList = conditionFieldList;
  }

  public List<Column> getColdefList() {
    return coldefList;
  }

  public void setColdefList(List<Column> coldefList) {
    this.coldefList = coldefList;
  }

  public PgSqlBatchInfo getPgSqlBatchInfo() {
    return pgSqlBatchInfo;
  }

  public void setPgSqlBatchInfo(PgSqlBatchInfo pgSqlBatchInfo) {
    this.pgSqlBatchInfo = pgSqlBatchInfo;
  }

}
