/*
 * Plain holder pairing an index oid with its name.
 */
package kd.bos.xdb.tablemanager.meta;

/**
 * PostgreSQL索引的oid与名称，用于pg_get_indexdef(oid)
 */
public class PgIndexMetaInfo {
    /**
     * A long holds the unsigned 32-bit oid without turning negative.
     */
    private long oid;
    private String indexName;

    public long getOid() {
        return oid;
    }

    public void setOid(long oid) {
        this.oid = oid;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }
}
