/*
 * Mutable record of one index, filled row by row while a catalog is read and then turned into DDL
 * by the meta implementations.
 */
package kd.bos.xdb.tablemanager.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * 从数据库目录读出的一个索引
 */
public class IndexInfo {
    private String indexName;
    private boolean unique;
    private boolean primary;
    /**
     * List order is key order, so addColumn calls must follow the catalog's column sequence.
     */
    private List<IndexColumnString> columnNameList = new ArrayList<>(4);
    /**
     * MysqlMetaImpl first stores only the CREATE ... INDEX prefix here while reading, then
     * replaces it with the full statement.
     */
    private String createIndexSql;

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public void addColumn(String column, boolean asc) {
        columnNameList.add(new IndexColumnString(column, asc));
    }

    public void addIndexColumn(IndexColumnString column) {
        columnNameList.add(column);
    }

    public List<IndexColumnString> getColumnNameList() {
        return columnNameList;
    }

    public void setColumnNameList(List<IndexColumnString> columnNameList) {
        // A null list is replaced by an empty one, so getColumnNameList never returns null.
        this.columnNameList = columnNameList == null ? new ArrayList<>(4) : columnNameList;
    }

    /**
     * 读出时的建索引语句（各实现据此重新组装）
     */
    public String getCreateIndexSql() {
        return createIndexSql;
    }

    public void setCreateIndexSql(String createIndexSql) {
        this.createIndexSql = createIndexSql;
    }
}
