/*
 * Unchangeable pair of a column name and its direction; asc false means descending.
 */
package kd.bos.xdb.tablemanager.meta;

/**
 * 索引中的一列及其排序方向
 */
public class IndexColumnString {
    private final String column;
    private final boolean asc;

    public IndexColumnString(String column, boolean asc) {
        this.column = column;
        this.asc = asc;
    }

    public String getColumn() {
        return column;
    }

    public boolean isAsc() {
        return asc;
    }
}
