/*
 * Adds an alias name to the primary key's inherited index fields.
 */
package kd.bos.xdb.tablemanager.meta;

/**
 * 主键约束：名称（表无主键时为null）及其列
 */
public class PkInfo extends IndexInfo {
    private String aliasName;

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }
}
