/*
 * Exposes a shared instance whose behaviour all comes from OracleMetaImpl.
 */
package kd.bos.xdb.tablemanager.meta;

/**
 * 崖山：数据字典与Oracle兼容（user_*视图、DBMS_METADATA.GET_DDL），沿用OracleMetaImpl。
 */
public class YasdbMetaImpl extends OracleMetaImpl {

    public static final YasdbMetaImpl instance = new YasdbMetaImpl();
}
