/*
 * Holds one column's catalog values; MysqlMetaImpl fills it from information_schema and turns it
 * back into a column definition.
 */
package kd.bos.xdb.tablemanager.meta;

/**
 * 从数据库目录读出的一列
 */
public class Column {
    private int columnId;
    private String columnName;
    /**
     * Written verbatim after the column name in generated DDL, so for MySQL it holds the full
     * column_type text.
     */
    private String dataType;
    /**
     * Already SQL text ready to follow DEFAULT; null means the definition gets no DEFAULT clause.
     */
    private String dataDefault;
    private long dataLength;
    private int dataPrecision;
    private int dataScale;
    /**
     * MysqlMetaImpl sets this only when is_nullable is YES; false makes the definition NOT NULL.
     */
    private boolean nullable;
    /**
     * Null when the column has no comment, which makes addColumn skip the COMMENT clause.
     */
    private String columnComment;

    public void setColumnId(int columnId) {
        this.columnId = columnId;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDataDefault() {
        return dataDefault;
    }

    public void setDataDefault(String dataDefault) {
        this.dataDefault = dataDefault;
    }

    public long getDataLength() {
        return dataLength;
    }

    public void setDataLength(long dataLength) {
        this.dataLength = dataLength;
    }

    public int getDataPrecision() {
        return dataPrecision;
    }

    public void setDataPrecision(int dataPrecision) {
        this.dataPrecision = dataPrecision;
    }

    public int getDataScale() {
        return dataScale;
    }

    public void setDataScale(int dataScale) {
        this.dataScale = dataScale;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public String getColumnComment() {
        return columnComment;
    }

    public void setColumnComment(String columnComment) {
        this.columnComment = columnComment;
    }
}
