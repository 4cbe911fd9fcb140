/*
 * Pairs an index name with the full statement that creates it on the target table.
 */
package kd.bos.xdb.tablemanager.meta;

/**
 * 为复制的表生成的一条建索引语句
 */
public class CreateIndexSqlInfo {
    /**
     * For MySQL this is the alias from AliasManager, the same name written into the statement.
     */
    private String indexName;
    private String createIndexSql;

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getCreateIndexSql() {
        return createIndexSql;
    }

    public void setCreateIndexSql(String createIndexSql) {
        this.createIndexSql = createIndexSql;
    }
}
