/*
 * Holds the dialect-marker helper.
 */
package kd.bos.xdb.ext;

/**
 * KSQL标记。
 */
public class KSQL {
    private static final String DIALECT = "/*dialect*/";

    /**
     * 标为当前数据库的原生SQL(只加一次dialect注释前缀)：KSQL层不再翻译，分片引擎也不分片。
     */
    public static String dialect(String sql) {
        return sql.startsWith(DIALECT) ? sql : DIALECT + sql;
    }
}
