/*
 * Reads and changes SQL Server table metadata (columns, primary keys and indexes) through
 * catalog-view queries, and builds the matching DDL text for creating tables, keys, indexes and
 * column comments. Query methods fill Column, PkInfo and IndexInfo objects from the catalog rows.
 * The DDL builders turn those same objects back into statements, so one table's metadata can be
 * copied onto another. Every statement is first marked by NoShardingHint and then passed through
 * KSQL.dialect, and it runs inside its own XDBExternal block that try-with-resources closes.
 */
package kd.bos.xdb.tablemanager.meta;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.AliasManager;

public final class MsSqlMetaImpl extends MetaAbs {

    /**
     * Shared stateless instance; the class keeps no fields of its own, so callers can reuse it
     * across routes and tables.
     */
    public final static MsSqlMetaImpl instance = new MsSqlMetaImpl();

    @Override
    public List<Column> queryColumns(String dbRoute, String table) {
        StringBuilder sql = new StringBuilder();
        // The table name is bound as a parameter and matched against sys.objects rows of type 'U',
        // so only user tables count. Rows come back in column_id order, and that order is kept in
        // the returned list.
        sql.append(" SELECT A.NAME column_name,B.NAME data_type,A.MAX_LENGTH data_length, COLUMNPROPERTY(A.object_id,A.NAME,'PRECISION') data_precision, ");
        // ISNULL turns a missing scale into 0 and a missing default or comment into an empty
        // string, so the reader below seldom sees SQL NULL for these fields.
        sql.append(" ISNULL(COLUMNPROPERTY(A.object_id,A.NAME,'SCALE'),0) data_scale, A.is_nullable nullable,ISNULL(E.TEXT,'') data_default, ");
        sql.append(" ISNULL(G.[VALUE],'') column_comment,A.column_id column_id ");
        sql.append(" FROM sys.columns A LEFT JOIN sys.types B ON A.user_type_id = B.user_type_id ");
        sql.append(" INNER JOIN sys.objects D ON A.object_id = D.object_id AND D.TYPE = 'U' ");
        sql.append(" LEFT JOIN syscomments E ON A.default_object_id =E.id ");
        sql.append(" LEFT JOIN sys.extended_properties G ON A.object_id = G.major_id AND A.column_id = G.minor_id ");
        sql.append(" WHERE D.NAME = ? ");
        sql.append(" ORDER BY A.object_id ,A.column_id ");

        // The no-sharding hint is applied before dialect translation; the same two-step wrapping
        // is used by every statement in this class.
        String querySql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql.toString()));

        final List<Column> columnList = new ArrayList<>(50);
        try (XDBExternal xdbe = XDBExternal.requiresNew("queryColumns")) {
            xdbe.query(dbRoute, querySql, new Object[] { table }, rs -> {
                try {
                    while (rs.next()) {
                        Column column = new Column();
                        String column_name = rs.getString("column_name");
                        String dataType = rs.getString("data_type");
                        int data_precision = parseIntNullAsZero(rs.getString("data_precision"));
                        int data_scale = parseIntNullAsZero(rs.getString("data_scale"));
                        // is_nullable is a bit column, so it is read as text and compared with
                        // "1"; any other value, including null, gives a NOT NULL column.
                        boolean nullable = "1".equals(rs.getString("nullable"));
                        int column_id = rs.getInt("column_id");
                        String column_comment = rs.getString("column_comment");
                        String column_default = rs.getString("data_default");
                        // An empty default, which ISNULL produces when a column has none, becomes
                        // null here, so getColumnDesc later adds no DEFAULT clause for it.
                        column_default = decorateDataDefault(column_default);

                        column.setColumnId(column_id);
                        column.setColumnName(column_name);
                        column.setDataType(dataType);
                        column.setDataDefault(column_default);
                        column.setDataLength(data_precision);
                        column.setDataPrecision(data_precision);
                        column.setDataScale(data_scale);
                        column.setNullable(nullable);
                        column.setColumnComment(column_comment);

                        columnList.add(column);
                    }
                }
                catch (SQLException e) {
                    // Checked SQLException cannot leave the lambda, so it is wrapped and rethrown
                    // unchecked.
                    throw ExceptionUtil.wrap(e);
                }
            });
        }

        return columnList;
    }

    // strips the surrounding "((...))" or "('...')" that SQL Server puts around default definitions
    private String decorateDataDefault(Object dataDefaultStr) {
        // Two shapes are handled. "((0))" has "))" at index 3, giving substring(2,3) = "0".
        // "('abc')" has no "))", so "')" is found at index 5, giving "abc". Any value where
        // neither marker is found past index 2, such as "(0)" or an empty string, returns null.
        if (dataDefaultStr != null) {
            String dataDefault = String.valueOf(dataDefaultStr);
            if (dataDefault.length() > 0) {
                int end = dataDefault.indexOf("))");
                if (end < 0) {
                    end = dataDefault.indexOf("')");
                }
                if (end > 2) {
                    dataDefault = dataDefault.substring(2, end);
                    return dataDefault;
                }
            }
        }
        return null;
    }

    @Override
    public void addColumn(String dbRoute, String table, Column column) {
        try (XDBExternal xdbe = XDBExternal.requiresNew("addColumn")) {
            StringBuilder addColumnSql = new StringBuilder(1024);
            // The column clause is built by getColumnDesc, so the added column gets the same type,
            // length, nullability and default text as in createTableSql.
            addColumnSql.append("alter table ").append(table).append(" add ").append(getColumnDesc(column, true));
            String sql = addColumnSql.toString();
            sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
            xdbe.execute(dbRoute, sql);
        }
    }

    @Override
    public String createTableSql(String table, List<Column> columnList) {
        StringBuilder createTableSQL = new StringBuilder(1024);
        // The result is only the statement text and is not run here. Columns appear in list order,
        // separated by commas with no trailing comma.
        createTableSQL.append("CREATE TABLE ").append(table).append("(");
        int n = columnList.size();
        for (int i = 0; i < n; i++) {
            Column column = columnList.get(i);
            if (i > 0) {
                createTableSQL.append(",");
            }
            createTableSQL.append(getColumnDesc(column, false));
        }
        createTableSQL.append(")");
        return createTableSQL.toString();
    }

    @Override
    public String alterCommentSql(String table, Column column) {
        StringBuilder sql = new StringBuilder();

        String comment = column.getColumnComment();
        sql.append("EXEC sys.sp_addextendedproperty ");
        sql.append("@name = 'MS_Description', ");
        // Single quotes are doubled so the text stays inside the N'...' literal; for example it's
        // becomes it''s. The schema is always written as dbo.
        sql.append("@value = N'").append(comment == null ? null : comment.replace("'", "''")).append("', ");
        sql.append("@level0type = N'schema', ");
        sql.append("@level0name = N'dbo', ");
        sql.append("@level1type = N'table', ");
        sql.append("@level1name = N'").append(table).append("', ");
        sql.append("@level2type = N'column', ");
        sql.append("@level2name = N'").append(column.getColumnName()).append("'; ");

        return sql.toString();
    }

    /**
     * Builds "name type[(size)] NULL|NOT NULL [DEFAULT value]". dataType must be non-null, because
     * a switch on a null String throws NullPointerException.
     */
    private String getColumnDesc(Column column, boolean isAddColumn) {
        StringBuilder columnDesc = new StringBuilder(1024);
        columnDesc.append(column.getColumnName()).append(" ");
        String dataType = column.getDataType();
        long dataLength = column.getDataLength();
        int dataScale = column.getDataScale();
        int dataPrecision = column.getDataPrecision();
        columnDesc.append(dataType);
        switch (dataType) {
            case "numeric":
            case "decimal":
                // Scale wins over precision. Precision 18 with scale 2 gives "decimal(18,2)",
                // precision 10 with scale 0 gives "decimal(10)", and both zero leave the bare
                // type.
                if (dataScale != 0) {
                    columnDesc.append('(').append(dataPrecision).append(',').append(dataScale).append(')');
                }
                else if (dataPrecision != 0) {
                    columnDesc.append('(').append(dataPrecision).append(")");
                }
                break;
            case "varbinary":
            case "varchar":
            case "nvarchar":
            case "nchar":
            case "char":
            case "binary":
                // A length of 0 leaves the bare type, so varchar with length 50 gives
                // "varchar(50)" and with length 0 gives "varchar". Types outside this list never
                // get a size.
                if (dataLength != 0) {
                    columnDesc.append('(').append(dataLength).append(')');
                }
                break;
            default:
                break;
        }
        columnDesc.append(column.isNullable() ? " NULL" : " NOT NULL");

        if (column.getDataDefault() != null && column.getDataDefault().length() > 0) {
            // column default定义
            columnDesc.append(" DEFAULT ");
            String dataDefault = column.getDataDefault();
            // A default made only of whitespace is written as the literal ' '; any other default
            // is copied in as written, so quoted values must already carry their quotes.
            columnDesc.append((dataDefault.trim().length() == 0 ? "' '" : dataDefault));
        }
        return columnDesc.toString();
    }

    @Override
    public PkInfo queryPkInfo(String dbRoute, String table) {
        StringBuilder queryIndexSql = new StringBuilder();
        queryIndexSql.append("SELECT i.name AS index_name, c.name AS column_name,i.is_unique,i.is_primary_key ");
        queryIndexSql.append("FROM sys.indexes i ");
        queryIndexSql.append("INNER JOIN sys.index_columns ic ON i.object_id = ic.object_id AND i.index_id = ic.index_id ");
        queryIndexSql.append("INNER JOIN sys.columns c ON ic.object_id = c.object_id AND ic.column_id = c.column_id ");
        queryIndexSql.append("INNER JOIN sys.tables t ON i.object_id = t.object_id ");
        // Only rows of the primary-key index are selected, ordered by key column position.
        queryIndexSql.append("WHERE t.name = ? AND i.is_primary_key = 1 order by i.index_id, ic.index_column_id ");

        String queryIndexStr = KSQL.dialect(NoShardingHint.genNoShardingSQL(queryIndexSql.toString()));
        final PkInfo pkInfo = new PkInfo();
        try (XDBExternal xdbe = XDBExternal.requiresNew("queryPkInfo")) {
            xdbe.query(dbRoute, queryIndexStr, new Object[] { table }, rs -> {
                try {
                    while (rs.next()) {
                        String indexName = rs.getString(1);
                        String columnName = rs.getString(2);
                        pkInfo.setIndexName(indexName);
                        pkInfo.addColumn(columnName, true);
                    }
                }
                catch (SQLException e) {
                    throw ExceptionUtil.wrap(e);
                }
            });
        }
        return pkInfo;
    }

    @Override
    public String createPkIndexSql(String table, PkInfo pkInfo) {
        StringBuilder createTablePK = new StringBuilder(256);
        createTablePK.append("ALTER TABLE ").append(table).append(" ADD CONSTRAINT ");
        String indexName = pkInfo.getIndexName();
        // The constraint name goes through AliasManager for the target table, unlike secondary
        // indexes, which keep the name from IndexInfo unchanged.
        String shardingIndexName = AliasManager.get().getIndexAliasName(table, indexName);
        createTablePK.append(shardingIndexName).append(" PRIMARY KEY(");
        int n = pkInfo.getColumnNameList().size();
        for (int i = 0; i < n; i++) {
            String column = pkInfo.getColumnNameList().get(i).getColumn();
            if (i > 0) {
                createTablePK.append(",");
            }
            createTablePK.append(column);
        }
        createTablePK.append(")");
        return createTablePK.toString();
    }

    @Override
    public List<CreateIndexSqlInfo> createIndexSql(String dbRoute, String table, String likeTable, PkInfo pkInfo) {
        // Indexes are read from likeTable, not table, so the target table's own indexes play no
        // part here.
        List<IndexInfo> indexInfoList = queryIndexInfos(dbRoute, likeTable);
        List<CreateIndexSqlInfo> createIndexSqlInfos = new ArrayList<>(indexInfoList.size());
        for (IndexInfo indexInfo : indexInfoList) {
            // Primary-key indexes are skipped because the key is created separately through
            // createPkIndexSql; the pkInfo parameter is not read here.
            if (indexInfo.isPrimary()) { // 如果是主键索引，前面已经创建
                continue;
            }
            // 输出索引到create语句中去
            CreateIndexSqlInfo createIndex = assembleCreateIndexSql(indexInfo, table);
            createIndexSqlInfos.add(createIndex);
        }
        return createIndexSqlInfos;
    }

    @Override
    public CreateIndexSqlInfo createIndexSql(String table, IndexInfo indexInfo) {
        return assembleCreateIndexSql(indexInfo, table);
    }

    private CreateIndexSqlInfo assembleCreateIndexSql(IndexInfo indexInfo, String table) {
        StringBuilder createIndexSql = new StringBuilder(256);
        String indexName = indexInfo.getIndexName();
        // A non-unique index gives, for example, "CREATE  INDEX IDX_A ON T_X (F1,F2)". The double
        // space after CREATE is harmless to SQL Server.
        createIndexSql.append("CREATE  ");
        if (indexInfo.isUnique()) {
            createIndexSql.append("UNIQUE ");
        }
        createIndexSql.append("INDEX ").append(indexName).append(" ON ").append(table).append(" (");
        int n = indexInfo.getColumnNameList().size();
        for (int i = 0; i < n; i++) {
            String column = indexInfo.getColumnNameList().get(i).getColumn();
            if (i > 0) {
                createIndexSql.append(",");
            }
            createIndexSql.append(column);
        }
        createIndexSql.append(")");
        CreateIndexSqlInfo createIndex = new CreateIndexSqlInfo();
        createIndex.setIndexName(indexName);
        createIndex.setCreateIndexSql(createIndexSql.toString());
        return createIndex;
    }

    @Override
    public List<IndexInfo> queryIndexInfos(String dbRoute, String likeTable) {
        StringBuilder queryIndexSql = new StringBuilder();
        queryIndexSql.append("SELECT i.name AS index_name, c.name AS column_name,i.is_unique,i.is_primary_key ");
        queryIndexSql.append("FROM sys.indexes i ");
        queryIndexSql.append("INNER JOIN sys.index_columns ic ON i.object_id = ic.object_id AND i.index_id = ic.index_id ");
        queryIndexSql.append("INNER JOIN sys.columns c ON ic.object_id = c.object_id AND ic.column_id = c.column_id ");
        queryIndexSql.append("INNER JOIN sys.tables t ON i.object_id = t.object_id ");
        queryIndexSql.append("WHERE t.name = ? order by i.index_id, ic.index_column_id ");

        String queryIndexStr = KSQL.dialect(NoShardingHint.genNoShardingSQL(queryIndexSql.toString()));
        // The log line carries the final SQL after hint and dialect wrapping, together with the
        // table name bound to it.
        log.info(MessageFormat.format("AbstractTableManager MysqlMetaImpl queryIndexInfos queryIndexSql:{0},likeTable{1}", queryIndexStr, likeTable));

        final List<IndexInfo> indexInfoList = new ArrayList<>(50);
        // indexByName groups the flat join rows by index name. The first row of each index creates its
        // IndexInfo and records the unique and primary flags; later rows only append columns.
        final Map<String, IndexInfo> indexByName = new HashMap<>();
        try (XDBExternal xdbe = XDBExternal.requiresNew("queryIndexInfos")) {
            xdbe.query(dbRoute, queryIndexStr, new Object[] { likeTable }, rs -> {
                try {
                    while (rs.next()) {
                        String indexName = rs.getString(1);
                        String columnName = rs.getString(2);
                        // Because of the ORDER BY, an index IDX_A on (F1,F2) comes back as two
                        // rows and ends up as one IndexInfo with columns [F1,F2] in key order,
                        // while indexInfoList keeps index_id order.
                        if (indexByName.get(indexName) == null) {
                            IndexInfo indexInfo = new IndexInfo();
                            indexInfoList.add(indexInfo);
                            indexInfo.setIndexName(indexName);

                            int is_unique = rs.getInt(3);
                            int is_primary_key = rs.getInt(4);

                            if (1 == is_unique) {
                                indexInfo.setUnique(true);
                            }
                            else {
                                indexInfo.setUnique(false);
                            }

                            if (1 == is_primary_key) {
                                indexInfo.setPrimary(true);
                            }
                            else {
                                indexInfo.setPrimary(false);
                            }
                            indexByName.put(indexName, indexInfo);
                        }

                        // This runs for every row, including the one that just created the entry,
                        // so the first column is not lost.
                        indexByName.get(indexName).addColumn(columnName, true);
                    }
                }
                catch (SQLException e) {
                    throw ExceptionUtil.wrap(e);
                }
            });
        }
        return indexInfoList;
    }

    @Override
    public void dropIndex(String dbRoute, String table, String index) {
        try (XDBExternal xdbe = XDBExternal.requiresNew("dropIndex")) {
            // SQL Server needs the table named with ON when it drops an index.
            String sql = "drop index " + index + " on  " + table;
            sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
            xdbe.execute(dbRoute, sql);
        }
    }

    @Override
    public void dropPkIndex(String dbRoute, String table, String index) {
        try (XDBExternal xdbe = XDBExternal.requiresNew("dropPkIndex")) {
            // A primary key is a constraint, so it is dropped through ALTER TABLE rather than DROP
            // INDEX.
            String sql = "alter table " + table + " drop constraint " + index;
            sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
            xdbe.execute(dbRoute, sql);
        }
    }

    @Override
    public void addIndex(String dbRoute, String table, IndexInfo index) {
        // The statement is built first with the same builder used by createIndexSql, so an added
        // index matches the generated DDL exactly.
        String createIndexSql = assembleCreateIndexSql(index, table).getCreateIndexSql();
        try (XDBExternal xdbe = XDBExternal.requiresNew("addIndex")) {
            String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(createIndexSql));
            xdbe.execute(dbRoute, sql);
        }
    }

    @Override
    public void renameTable(String dbRoute, String fromTable, String toTable) {
        // exec sp_rename 'exttab','exttab_kk'
        try (XDBExternal xdbe = XDBExternal.requiresNew("renameTable")) {
            StringBuilder renameSql = new StringBuilder();
            // Both names are placed inside quoted literals with no quote escaping, so they must
            // not contain single quotes.
            renameSql.append("EXEC sp_rename '").append(fromTable).append("' , '").append(toTable).append("';");
            String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(renameSql.toString()));
            xdbe.execute(dbRoute, sql);
        }
    }

    @Override
    public void renamePK(String dbRoute, String tableName, String fromPKName, String toPKName) {
        try (XDBExternal xdbe = XDBExternal.requiresNew("renamePK")) {
            StringBuilder renameSql = new StringBuilder();
            // sp_rename finds the key by its "table.index" qualified name, and the 'INDEX' object
            // type tells it to rename an index instead of a table or column.
            renameSql.append("EXEC sp_rename '").append(tableName).append(".").append(fromPKName).append("' , '").append(toPKName)
                    .append("', 'INDEX';");
            String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(renameSql.toString()));
            xdbe.execute(dbRoute, sql);
        }
    }
}
