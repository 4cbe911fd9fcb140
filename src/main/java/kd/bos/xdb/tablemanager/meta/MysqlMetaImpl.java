/*
 * Reads columns, primary keys and indexes from information_schema and builds MySQL DDL strings,
 * running the statements that alter tables itself. Each query and statement runs in its own
 * XDBExternal.requiresNew scope, wrapped by NoShardingHint and KSQL.dialect. While reading
 * indexes, the code stores a partial statement in each IndexInfo and completes it after all rows
 * are seen. prefixOf later reads the index kind back from that statement, so createIndexSql and
 * addIndex keep FULLTEXT, SPATIAL or UNIQUE. Table names are inserted as given, while column and
 * index names are wrapped in backticks.
 */
package kd.bos.xdb.tablemanager.meta;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.AliasManager;

/**
 * MySQL类数据库的元数据：从当前库（database()）的information_schema读列、主键和索引，组装MySQL的DDL。
 * 列的dataType取column_type（如varchar(50)、decimal(19,6)、bigint(20) unsigned），建表时原样使用。
 */
public final class MysqlMetaImpl extends MetaAbs {

    public static final MysqlMetaImpl instance = new MysqlMetaImpl();

    private static final String PRIMARY = "PRIMARY";

    /**
     * The scope is closed by try-with-resources before the method returns.
     */
    private static void execute(String dbRoute, String purpose, String sql) {
        try (XDBExternal xdbe = XDBExternal.requiresNew(purpose)) {
            xdbe.execute(dbRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(sql)));
        }
    }

    /**
     * Example: fid becomes `fid`.
     */
    private static String quote(String name) {
        return '`' + name + '`';
    }

    @Override
    public List<Column> queryColumns(String dbRoute, String table) {
        String sql = "select column_name,column_type,character_maximum_length,numeric_precision,numeric_scale,is_nullable,"
                + "column_default,ordinal_position,column_comment from information_schema.columns"
                + " where table_schema = database() and table_name = ? order by ordinal_position";
        // 50 is only the initial capacity; rows come in ordinal_position order, which
        // createTableSql keeps.
        List<Column> columnList = new ArrayList<>(50);
        try (XDBExternal xdbe = XDBExternal.requiresNew("queryColumns")) {
            xdbe.query(dbRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(sql)), new Object[] { table }, rs -> {
                try {
                    while (rs.next()) {
                        Column column = new Column();
                        column.setColumnName(rs.getString("column_name"));
                        column.setDataType(rs.getString("column_type"));
                        column.setDataLength(parseLongNullAsZero(rs.getString("character_maximum_length")));
                        column.setDataPrecision(parseIntNullAsZero(rs.getString("numeric_precision")));
                        column.setDataScale(parseIntNullAsZero(rs.getString("numeric_scale")));
                        // Only the exact value YES makes a column nullable.
                        column.setNullable("YES".equals(rs.getString("is_nullable")));
                        column.setDataDefault(defaultSql(rs.getString("column_default")));
                        column.setColumnId(rs.getInt("ordinal_position"));
                        // 没有注释时为空串，置为null，建表后不再单独设置注释
                        String comment = rs.getString("column_comment");
                        column.setColumnComment(comment == null || comment.isEmpty() ? null : comment);
                        columnList.add(column);
                    }
                } catch (SQLException e) {
                    throw ExceptionUtil.wrap(e);
                }
            });
        }
        return columnList;
    }

    /**
     * 目录中的默认值转成SQL文本：MariaDB（10.2.7起）字面量已带引号，表达式、数字、NULL原样；MySQL的字符串默认值不带引号，需加上。
     */
    private static String defaultSql(String def) {
        // Kept as is: null (no DEFAULT clause), already quoted literals, NULL, anything with a
        // parenthesis, CURRENT_TIMESTAMP forms, plain numbers such as -1.5, and bit or hex
        // literals like b'1'.
        if (def == null || def.startsWith("'") || def.equalsIgnoreCase("NULL") || def.indexOf('(') >= 0
                || def.toUpperCase(Locale.ENGLISH).startsWith("CURRENT_TIMESTAMP") || def.matches("-?[0-9.]+|[bBxX]'.*")) {
            return def;
        }
        // Other text is a bare MySQL string and gets quoted with inner quotes doubled, e.g. it's
        // becomes 'it''s'.
        return "'" + def.replace("'", "''") + "'";
    }

    private static String getColumnDesc(Column column) {
        // Example: fid, bigint(20), not nullable, default 0 gives `fid` bigint(20) NOT NULL
        // DEFAULT 0; the comment is left to callers.
        StringBuilder desc = new StringBuilder(64);
        desc.append(quote(column.getColumnName())).append(' ').append(column.getDataType());
        desc.append(column.isNullable() ? " NULL" : " NOT NULL");
        if (column.getDataDefault() != null) {
            desc.append(" DEFAULT ").append(column.getDataDefault());
        }
        return desc.toString();
    }

    private static String comment(Column column) {
        // Precondition: the comment is not null. Backslashes are doubled before quotes, so a\b's
        // becomes 'a\\b''s'.
        return " COMMENT '" + column.getColumnComment().replace("\\", "\\\\").replace("'", "''") + "'";
    }

    @Override
    public void addColumn(String dbRoute, String table, Column column) {
        // The COMMENT clause is added only when the column has a comment.
        execute(dbRoute, "addColumn", "alter table " + table + " add column " + getColumnDesc(column)
                + (column.getColumnComment() == null ? "" : comment(column)));
    }

    @Override
    public String createTableSql(String table, List<Column> columnList) {
        StringBuilder sql = new StringBuilder(1024);
        // Produces only the column list, with no primary key, index or comment; createPkIndexSql,
        // createIndexSql and alterCommentSql supply those.
        sql.append("CREATE TABLE ").append(table).append('(');
        for (int i = 0, n = columnList.size(); i < n; i++) {
            if (i > 0) {
                sql.append(',');
            }
            sql.append(getColumnDesc(columnList.get(i)));
        }
        return sql.append(')').toString();
    }

    /**
     * MODIFY COLUMN restates the whole definition, so type, nullability and default are written
     * again along with the comment; the column must have a non-null comment.
     */
    @Override
    public String alterCommentSql(String table, Column column) {
        // MySQL没有COMMENT ON语句，注释随列定义一起修改
        return "ALTER TABLE " + table + " MODIFY COLUMN " + getColumnDesc(column) + comment(column);
    }

    @Override
    public PkInfo queryPkInfo(String dbRoute, String table) {
        // index_name is matched by equality against PRIMARY, and ordering by seq_in_index returns
        // key columns in key order.
        String sql = "select column_name from information_schema.statistics"
                + " where table_schema = database() and table_name = ? and index_name = ? order by seq_in_index";
        PkInfo pkInfo = new PkInfo();
        try (XDBExternal xdbe = XDBExternal.requiresNew("queryPkInfo")) {
            xdbe.query(dbRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(sql)), new Object[] { table, PRIMARY }, rs -> {
                try {
                    while (rs.next()) {
                        // The name is set only when a row exists, so a table with no primary key
                        // yields a PkInfo with a null name and no columns.
                        pkInfo.setIndexName(PRIMARY);
                        pkInfo.addColumn(rs.getString(1), true);
                    }
                } catch (SQLException e) {
                    throw ExceptionUtil.wrap(e);
                }
            });
        }
        return pkInfo;
    }

    @Override
    public List<IndexInfo> queryIndexInfos(String dbRoute, String likeTable) {
        // likeTable is compared with =, not LIKE, so it must be the exact table name. Ordering by
        // index_name then seq_in_index keeps each index's columns together and in key order.
        String sql = "select index_name,non_unique,column_name,collation,index_type from information_schema.statistics"
                + " where table_schema = database() and table_name = ? order by index_name,seq_in_index";
        // LinkedHashMap groups rows by index name and keeps indexes in the order first seen.
        Map<String, IndexInfo> indexes = new LinkedHashMap<>();
        try (XDBExternal xdbe = XDBExternal.requiresNew("queryIndexInfos")) {
            xdbe.query(dbRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(sql)), new Object[] { likeTable }, rs -> {
                try {
                    while (rs.next()) {
                        String indexName = rs.getString(1);
                        IndexInfo indexInfo = indexes.get(indexName);
                        if (indexInfo == null) {
                            indexInfo = new IndexInfo();
                            indexInfo.setIndexName(indexName);
                            indexInfo.setPrimary(PRIMARY.equals(indexName));
                            // non_unique 0 means unique; PRIMARY also lands here as unique.
                            indexInfo.setUnique(rs.getInt(2) == 0);
                            // 先记下索引种类（UNIQUE/FULLTEXT/SPATIAL）作为CREATE ... INDEX前缀，读完列后补全语句
                            String type = rs.getString(5);
                            indexInfo.setCreateIndexSql("CREATE " + ("FULLTEXT".equals(type) || "SPATIAL".equals(type)
                                    ? type + ' ' : indexInfo.isUnique() ? "UNIQUE " : "") + "INDEX ");
                            indexes.put(indexName, indexInfo);
                        }
                        // Collation D means descending; A or null counts as ascending.
                        indexInfo.addColumn(rs.getString(3), !"D".equals(rs.getString(4)));
                    }
                } catch (SQLException e) {
                    throw ExceptionUtil.wrap(e);
                }
            });
        }
        for (IndexInfo indexInfo : indexes.values()) {
            // Completes each statement against likeTable. Example: idx_a, a non-unique BTREE with
            // columns a (A) and b (D) on t, gives CREATE INDEX `idx_a` ON t (`a`,`b` DESC).
            indexInfo.setCreateIndexSql(indexSql(prefixOf(indexInfo), indexInfo.getIndexName(), likeTable, indexInfo));
        }
        return new ArrayList<>(indexes.values());
    }

    /**
     * prefix为"CREATE [UNIQUE |FULLTEXT |SPATIAL ]"，列取自indexInfo
     */
    private static String indexSql(String prefix, String indexName, String table, IndexInfo indexInfo) {
        // prefix must end with a space and stop before INDEX.
        StringBuilder sb = new StringBuilder(128);
        sb.append(prefix).append("INDEX ").append(quote(indexName)).append(" ON ").append(table).append(" (");
        int i = 0;
        for (IndexColumnString column : indexInfo.getColumnNameList()) {
            if (i++ > 0) {
                sb.append(',');
            }
            sb.append(quote(column.getColumn()));
            if (!column.isAsc()) {
                sb.append(" DESC");
            }
        }
        return sb.append(')').toString();
    }

    private static String prefixOf(IndexInfo indexInfo) {
        String sql = indexInfo.getCreateIndexSql();
        // Cuts the stored statement before the first "INDEX ", so CREATE FULLTEXT INDEX ... gives
        // "CREATE FULLTEXT ". With no stored statement, only the UNIQUE and plain kinds can be
        // told apart.
        return sql == null ? (indexInfo.isUnique() ? "CREATE UNIQUE " : "CREATE ") : sql.substring(0, sql.indexOf("INDEX "));
    }

    @Override
    public String createPkIndexSql(String table, PkInfo pkInfo) {
        // MySQL的主键名固定为PRIMARY
        StringBuilder sql = new StringBuilder(128);
        // The pkInfo name and alias are not used, and each key column is written without a
        // direction.
        sql.append("ALTER TABLE ").append(table).append(" ADD PRIMARY KEY(");
        int i = 0;
        for (IndexColumnString column : pkInfo.getColumnNameList()) {
            if (i++ > 0) {
                sql.append(',');
            }
            sql.append(quote(column.getColumn()));
        }
        return sql.append(')').toString();
    }

    @Override
    public List<CreateIndexSqlInfo> createIndexSql(String dbRoute, String table, String likeTable, PkInfo pkInfo) {
        List<CreateIndexSqlInfo> list = new ArrayList<>();
        // Reads the indexes of likeTable and rewrites them for table, skipping the primary key,
        // which createPkIndexSql adds.
        for (IndexInfo indexInfo : queryIndexInfos(dbRoute, likeTable)) {
            if (!indexInfo.isPrimary()) {
                list.add(createIndexSql(table, indexInfo));
            }
        }
        return list;
    }

    @Override
    public CreateIndexSqlInfo createIndexSql(String table, IndexInfo indexInfo) {
        // The index name is mapped through AliasManager for the new table, and the prefix comes
        // from the source statement so the index kind carries over.
        String indexName = AliasManager.get().getIndexAliasName(table, indexInfo.getIndexName());
        CreateIndexSqlInfo info = new CreateIndexSqlInfo();
        info.setIndexName(indexName);
        info.setCreateIndexSql(indexSql(prefixOf(indexInfo), indexName, table, indexInfo));
        return info;
    }

    @Override
    public void dropIndex(String dbRoute, String table, String indexName) {
        execute(dbRoute, "dropIndex", "drop index " + quote(indexName) + " on " + table);
    }

    @Override
    public void dropPkIndex(String dbRoute, String table, String indexName) {
        // indexName is not used; the primary key is dropped by table alone.
        execute(dbRoute, "dropPkIndex", "alter table " + table + " drop primary key");
    }

    @Override
    public void addIndex(String dbRoute, String table, IndexInfo indexInfo) {
        // Uses the IndexInfo's own name without aliasing, unlike createIndexSql.
        execute(dbRoute, "addIndex", indexSql(prefixOf(indexInfo), indexInfo.getIndexName(), table, indexInfo));
    }

    @Override
    public void renameTable(String dbRoute, String oldName, String newName) {
        execute(dbRoute, "renameTable", "rename table " + oldName + " to " + newName);
    }
}
