package kd.bos.xdb.sharding.sql;

/**
 * 语句分类，由 StatementInfo 设置
 */
public enum StatementType {

    select, insert, update, delete, drop_table, truncate, create_index, drop_index, alter_table, create_table, exec, if_exists, comment;

    /**
     * Schema changes that are copied to prototype, snapshot and every data table. TRUNCATE and EXEC
     * are tested on their own by the executor.
     */
    public boolean isDDL() {
        switch (this) {
            case drop_table:
            case create_index:
            case drop_index:
            case alter_table:
            case create_table:
            case comment:
                return true;
            default:
                return false;
        }
    }
}
