/*
 * Reads and changes Oracle table structure: it queries columns, primary keys and indexes from the
 * user_* dictionary views, builds CREATE TABLE, ALTER TABLE ADD, COMMENT ON, primary key and index
 * statements, and drops or renames objects. Each statement passes through
 * NoShardingHint.genNoShardingSQL and then KSQL.dialect, and each database call runs in its own
 * XDBExternal opened with requiresNew and closed by try-with-resources. Index DDL from
 * DBMS_METADATA.GET_DDL is handled as text: the name between INDEX and ON is cut out, swapped for
 * an AliasManager alias, and the table is replaced, so one table's indexes can be recreated on
 * another. getColumnDesc is the shared column-definition builder behind both createTableSql and
 * addColumn.
 */
package kd.bos.xdb.tablemanager.meta;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.tablemanager.AliasManager;

public class OracleMetaImpl extends MetaAbs {

    /**
     * The class has no fields, so this single shared object can serve every caller.
     */
    public final static OracleMetaImpl instance = new OracleMetaImpl();

    @Override
    public List<Column> queryColumns(String dbRoute, String table) {
        // The dictionary stores unquoted names in upper case, so the bound value must be upper
        // case to match; Locale.ENGLISH keeps the mapping independent of the default locale (for
        // example, the Turkish dotless i).
        table = table.toUpperCase(Locale.ENGLISH);//Oracle
        StringBuilder sql = new StringBuilder();
        sql.append(" select c.column_name,c.data_type,c.char_length,c.data_precision,c.data_scale,c.nullable,c.data_default,c.column_id,co.comments ");
        // A left join, so columns that have no comment still come back, with a null comments
        // value.
        sql.append(" from user_tab_columns  c left join user_col_comments co on c.table_name=co.table_name and c.column_name = co.column_name ");
        // Ordering by column_id makes the returned list follow the table's definition order, which
        // createTableSql then reproduces.
        sql.append(" where c.table_name= ? order by c.column_id ");
        List<Column> columnList = new ArrayList<>(50);
        try (XDBExternal xdbe = XDBExternal.requiresNew("queryColumns")) {
            xdbe.query(dbRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(sql.toString())), new Object[] { table }, rs -> {
                try {
                    while (rs.next()) {
                        Column column = new Column();
                        String column_name = rs.getString("column_name");
                        String data_type = rs.getString("data_type");
                        String data_default = rs.getString("data_default");
                        //去掉默认值左右空格
                        data_default = data_default != null ? data_default.trim() : data_default;
                        //长度取char_length
                        long data_length = parseLongNullAsZero(rs.getString("char_length"));
                        int data_precision = parseIntNullAsZero(rs.getString("data_precision"));
                        int data_scale = parseIntNullAsZero(rs.getString("data_scale"));
                        // The dictionary column holds Y or N; any other value, including null,
                        // yields a NOT NULL column.
                        boolean nullable = "Y".equals(rs.getString("nullable"));
                        int column_id = rs.getInt("column_id");
                        String comments = rs.getString("comments");
                        column.setColumnId(column_id);
                        column.setColumnName(column_name);
                        column.setDataType(data_type);
                        column.setDataLength(data_length);
                        column.setDataPrecision(data_precision);
                        column.setDataScale(data_scale);
                        column.setNullable(nullable);
                        column.setDataDefault(data_default);
                        column.setColumnComment(comments);
                        columnList.add(column);
                    }
                } catch (SQLException e) {
                    // The checked SQLException is passed through ExceptionUtil.wrap and thrown,
                    // ending the row loop and leaving the try block, which closes the XDBExternal.
                    throw ExceptionUtil.wrap(e);
                }
            });
        }
        // An unknown table, or one with no columns, yields an empty list rather than null.
        return columnList;
    }

    @Override
    public void addColumn(String dbRoute, String table, Column column) {
        table = table.toUpperCase(Locale.ENGLISH);//Oracle
        try (XDBExternal xdbe = XDBExternal.requiresNew("addColumn")) {
            StringBuilder addColumnSql = new StringBuilder(1024);
            // isAddColumn is true, so ENABLE is left out; for example NAME VARCHAR2 of length 50,
            // no default, not nullable gives "alter table T_X add NAME VARCHAR2(50) DEFAULT ' '
            // NOT NULL ".
            addColumnSql.append("alter table ").append(table).append(" add ").append(getColumnDesc(column, true));
            String sql = addColumnSql.toString();
            sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
            xdbe.execute(dbRoute, sql);
        }
    }

    @Override
    public String createTableSql(final String table, final List<Column> columnList) {
        String tableU = table.toUpperCase(Locale.ENGLISH);//Oracle
        StringBuilder createTableSQL = new StringBuilder(1024);
        // Example: one column ID, NUMBER, precision 19, scale 0, not nullable, gives CREATE TABLE
        // T_X(ID NUMBER(19) DEFAULT 0 NOT NULL  ENABLE ). The SQL is only returned here; the
        // caller runs it.
        createTableSQL.append("CREATE TABLE ").append(tableU).append("(");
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
        String tableU = table.toUpperCase(Locale.ENGLISH);
        StringBuilder sql = new StringBuilder();
        sql.append("COMMENT ON COLUMN ");
        // The column name is written as given, neither upper-cased nor quoted.
        sql.append(tableU).append(".").append(column.getColumnName());
        sql.append("  IS '");
        // 注释中的单引号需转义
        sql.append(String.valueOf(column.getColumnComment()).replace("'", "''")).append("'");
        return sql.toString();
    }

    /*
     * 获得ORACLE-COLUMN描述
     */
    private String getColumnDesc(Column column, boolean isAddColumn) {
        // Output shape is name, type, optional size, optional DEFAULT, and optional NOT NULL (plus
        // ENABLE when creating), separated by spaces.
        StringBuilder columnDesc = new StringBuilder(1024);
        columnDesc.append(column.getColumnName()).append(" ");
        String dataType = column.getDataType();
        long dataLength = column.getDataLength();
        int dataScale = column.getDataScale();
        int dataPrecision = column.getDataPrecision();
        columnDesc.append(dataType);
        // The data type must be non-null, because a switch on a null String throws
        // NullPointerException.
        switch (dataType) {
            /**
             * 1、NUMBER results in   NUMBER(P,S)   P,S都为指定值
             * but if only the precision is specifieda scale of zero is assumed. results in
             * NUMBER(P,0)     P为指定值,S为0
             * otherwise, values will be stored with their entered precision (up to a maximum of 38 digits).
             * results in   NUMBER       P,S都是0
             * 2、At present the DECIMAL datatype is available only with the same semantics as NUMBER.NUMBER(P,S)
             * 3、The following table shows the result of converting various FLOAT values to NUMBER data.
             * Input Data 				         Data Type  Stored As
             * 1.0E - 12 					         FLOAT 	    .000000000001
             * 1.0E - 137 					         FLOAT 	    1.0E - 130
             * 1E - 138 					             FLOAT 	   0
             * The value 0.1 itself has no exact representation as a binary floating point number.
             * As a result, the sum of 10 iterations of 0.1 also has no exact representation.
             * Moreover, when 0.1 is converted to NUMBER(38) , it is still not represented exactly:
             * SQL> SELECT 10 * (CAST (0.1 AS FLOAT)) "SUM_FLOAT",
             * 10 * (CAST (0.1 AS NUMBER)) "SUM_NUMBER"
             * FROM DUAL;
             *
             * SUM_FLOAT                                      SUM_NUMBER
             * --------------------------------------  ----------------------------------------
             * 1                                                 1.0000000000 0000000000 0000000000 0000000000 0000000000 0000000001
             *
             * BINARY_FLOAT stores the floating-point numbers in 32-bit
             * BINARY_DOUBLE stores the floating-point numbers in 64-bit
             */
            case "NUMBER":
            case "DECIMAL":
                // Example: precision 10 and scale 2 give NUMBER(10,2); precision 10 and scale 0
                // give NUMBER(10); both zero give a bare NUMBER.
                if (dataScale != 0) {
                    columnDesc.append('(').append(dataPrecision).append(',').append(dataScale).append(')');
                } else if (dataPrecision != 0) {
                    columnDesc.append('(').append(dataPrecision).append(")");
                }
                break;
            case "CHAR":
            case "NCHAR":
            case "VARCHAR":
            case "NVARCHAR":
            case "VARCHAR2":
            case "NVARCHAR2":
                // Only character types take a length, and a length of 0 leaves the bare type name.
                if (dataLength != 0) {
                    columnDesc.append('(').append(dataLength).append(')');
                }
                break;
            default:
                break;
        }
        String dataDefault = column.getDataDefault();
        // An empty default string counts as no default and falls to the type-based defaults below.
        if (dataDefault != null && dataDefault.length() > 0) {
            columnDesc.append(" DEFAULT ");
            if ("CHAR".equals(dataType) || "NCHAR".equals(dataType)
                    || "VARCHAR2".equals(dataType) || "NVARCHAR2".equals(dataType)) {
                // A default made only of blanks, such as three spaces, becomes ' '; any other
                // default is appended verbatim, so it must already be SQL text with its own
                // quotes, like the data_default values that queryColumns reads.
                columnDesc.append(dataDefault.trim().length() == 0 ? "' '" : dataDefault);
            } else {
                columnDesc.append(dataDefault);
            }
        } else {
            // Fallback defaults apply when none is given: NUMBER and DECIMAL get 0, CHAR or NCHAR
            // of length 1 get '0', and other types (such as DATE) get no DEFAULT clause.
            if ("NUMBER".equals(dataType) || "DECIMAL".equals(dataType)) {
                columnDesc.append(" DEFAULT 0");
            } else if ("VARCHAR2".equals(dataType) || "NVARCHAR2".equals(dataType)) {
                // 没有设置默认值，则设置为空格" "，用于向表中新增字段
                columnDesc.append(" DEFAULT ' '");
            } else if (("CHAR".equals(dataType) && dataLength == 1) || ("NCHAR".equals(dataType) && dataLength == 1)) {
                columnDesc.append(" DEFAULT '0'");
            }
        }
        // When a default is present, Oracle fills existing rows with it during ALTER TABLE ADD,
        // which lets a NOT NULL column be added to a table that already holds data.
        if (!column.isNullable()) {
            columnDesc.append(" NOT NULL ");
            //create need, add not need
            if (!isAddColumn) {
                columnDesc.append(" ENABLE ");
            }
        }
        return columnDesc.toString();
    }

    @Override
    public PkInfo queryPkInfo(String dbRoute, String table) {
        table = table.toUpperCase(Locale.ENGLISH);//Oracle
        // Joins constraint columns to their constraints and keeps only type 'P', the primary key
        // of the upper-cased table, in key column order.
        String sql = "select cu.constraint_name,cu.column_name from user_cons_columns cu,user_constraints au where cu.constraint_name = au.constraint_name and au.constraint_type = 'P' and au.table_name = ? order by cu.position";
        sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
        PkInfo pkInfo = new PkInfo();
        try (XDBExternal xdbe = XDBExternal.requiresNew("queryPkInfo")) {
            xdbe.query(dbRoute, sql, new Object[] { table }, rs -> {
                try {
                    while (rs.next()) {
                        String constraint_name = rs.getString("constraint_name");
                        String column_name = rs.getString("column_name");
                        pkInfo.setIndexName(constraint_name);
                        pkInfo.addColumn(column_name, true);
                    }
                } catch (SQLException e) {
                    throw ExceptionUtil.wrap(e);
                }
            });
        }
        // If the table has no primary key, the PkInfo is returned with no name or columns set.
        return pkInfo;
    }

    @Override
    public String createPkIndexSql(String table, PkInfo pkInfo) {
        table = table.toUpperCase(Locale.ENGLISH);//Oracle
        StringBuilder createTablePK = new StringBuilder(256);
        createTablePK.append("ALTER TABLE ").append(table).append(" ADD CONSTRAINT ");
        String indexName = pkInfo.getIndexName();
        // The constraint is created under the alias that AliasManager gives for the upper-cased
        // table and original name, not under the original name.
        String shardingIndexName = AliasManager.get().getIndexAliasName(table, indexName);
        createTablePK.append(shardingIndexName).append(" PRIMARY KEY(");
        int n = pkInfo.getColumnNameList().size();
        for (int i = 0; i < n; i++) {
            // Example: PK_T on ID gives ALTER TABLE T ADD CONSTRAINT <alias> PRIMARY KEY(ID).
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
    public List<CreateIndexSqlInfo> createIndexSql(String dbRoute, String oriTable, String likeTable, final PkInfo pkInfo) {
        String table = oriTable.toUpperCase(Locale.ENGLISH);//Oracle
        // GET_DDL returns the full CREATE INDEX text for each index, including schema-qualified
        // names and storage clauses.
        String queryIndexSql = "SELECT DBMS_METADATA.GET_DDL('INDEX',u.index_name) FROM USER_INDEXES u WHERE u.table_name=?";
        queryIndexSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(queryIndexSql));
        List<CreateIndexSqlInfo> createIndexSqlInfoList = new ArrayList<>(50);
        try (XDBExternal xdbe = XDBExternal.requiresNew("createIndexSql")) {
            // Indexes are read from the upper-cased likeTable, and the rewritten statements target the
            // upper-cased oriTable.
            xdbe.query(dbRoute, queryIndexSql, new Object[] { likeTable.toUpperCase(Locale.ENGLISH) }, rs -> {
                try {
                    while (rs.next()) {
                        CreateIndexSqlInfo createIndexSqlInfo = new CreateIndexSqlInfo();
                        String createIndexSQL = rs.getString(1);
                        // The pattern matches only a quoted name that ends in $$ right before the
                        // closing quote and ON.
                        if (createIndexSQL.indexOf("$$\" ON \"") != -1) {//跳过名称含$$的索引
                            continue;
                        }
                        // Cutting at the first ) drops everything after the column list, such as
                        // PCTFREE or TABLESPACE clauses, so the new index takes the target's
                        // defaults.
                        String buf = createIndexSQL.substring(0, createIndexSQL.indexOf(")") + 1);//截取到第一个右括号-SQL
                        StringBuilder sb = new StringBuilder(buf.length());
                        int p1 = buf.indexOf("INDEX");//INDEX关键字位置-SQL
                        if (p1 <= 0) {//不存在-SQL
                            continue;
                        }
                        // 处理 CREATE INDEX "ADDRESS"."IDX_OID" on 语法/无法创建分片索引
                        int p2 = buf.indexOf(" ON ");//ON关键字位置-SQL
                        if (p2 <= 0) {
                            p2 = buf.indexOf(" on ");
                        }
                        // p1 + 6 skips INDEX and its trailing space; for example "SCH"."IDX_A" is
                        // split on the dot, and its last part, passed through
                        // SQLUtil.unWrapSQLTableName, is the name checked below.
                        String indexNameStr = buf.substring(p1 + 6, p2);//表名或索引名称-SQL
                        String[] indexNameArr = indexNameStr.split("\\.");//表名.索引名称-SQL
                        String oriIndexName = SQLUtil.unWrapSQLTableName(indexNameArr[indexNameArr.length - 1]);
                        // The comparison ignores case, because the PK name may come back in a
                        // different case from the index name.
                        if (oriIndexName.equalsIgnoreCase(pkInfo.getIndexName())) {
                            // 创建主键时会创建同名索引，不需要执行建索引SQL，要忽略
                            continue;
                        }
                        //索引命名规范限制时，只保留IDX或XDB_IDX_开头的索引
                        if (XDBConfig.isIndexStandardLimit() && !(oriIndexName.toUpperCase(Locale.ENGLISH).startsWith("IDX")
                                || oriIndexName.toUpperCase(Locale.ENGLISH).startsWith("XDB_IDX_"))) {
                            continue;
                        }
                        // The prefix CREATE INDEX or CREATE UNIQUE INDEX, with its trailing space,
                        // is kept unchanged.
                        sb.append(buf, 0, p1 + 6);
                        String shardingIndexName = AliasManager.get().getIndexAliasName(table, oriIndexName);
                        // The schema-qualified source table is replaced by the bare upper-cased
                        // target, for example CREATE UNIQUE INDEX <alias> ON T_NEW ("FID", "FNAME"
                        // DESC).
                        sb.append(shardingIndexName).append(" ON ").append(table).append(' ');
                        sb.append(buf.substring(buf.indexOf('(')));
                        // The info stores the original index name, while the single-index overload
                        // below stores the alias.
                        createIndexSqlInfo.setIndexName(oriIndexName);
                        createIndexSqlInfo.setCreateIndexSql(sb.toString());
                        createIndexSqlInfoList.add(createIndexSqlInfo);
                    }
                } catch (SQLException e) {
                    throw ExceptionUtil.wrap(e);
                }
            });
        }
        return createIndexSqlInfoList;
    }

    @Override
    public CreateIndexSqlInfo createIndexSql(String table, IndexInfo indexInfo) {
        table = table.toUpperCase(Locale.ENGLISH);//Oracle
        String oriCreateSql = indexInfo.getCreateIndexSql();
        // Precondition: the stored SQL contains INDEX and an upper-case " ON "; with neither, the
        // substring calls throw StringIndexOutOfBoundsException.
        String buf = oriCreateSql.substring(0, oriCreateSql.indexOf(")") + 1);//截取到第一个右括号-SQL
        StringBuilder sb = new StringBuilder(buf.length());
        int p1 = buf.indexOf("INDEX");//INDEX关键字位置-SQL
        // 处理 CREATE INDEX "ADDRESS"."IDX_OID" on 语法/无法创建分片索引
        int p2 = buf.indexOf(" ON ");//ON关键字位置-SQL
        String indexNameStr = buf.substring(p1 + 6, p2);//表名或索引名称-SQL
        String[] indexNameArr = indexNameStr.split("\\.");//表名.索引名称-SQL
        String oriIndexName = SQLUtil.unWrapSQLTableName(indexNameArr[indexNameArr.length - 1]);

        sb.append(buf, 0, p1 + 6);
        String shardingIndexName = AliasManager.get().getIndexAliasName(table, oriIndexName);
        sb.append(shardingIndexName).append(" ON ").append(table).append(' ');
        // The column list is rebuilt from the parsed IndexColumnString entries, not copied, so
        // only the names and the DESC flags carry over.
        sb.append('(');
        List<IndexColumnString> columnStringList = indexInfo.getColumnNameList();
        int i = 0;
        // Example: FID ascending and FNAME descending give ("FID","FNAME" DESC); each name is
        // wrapped in double quotes, keeping its exact case.
        for (IndexColumnString columnString : columnStringList) {
            sb.append("\"").append(columnString.getColumn()).append("\"");
            if (!columnString.isAsc()) {
                sb.append(" DESC");
            }
            // A comma goes after every column except the last.
            if (i < columnStringList.size() - 1) {
                sb.append(",");
            }
            i++;
        }
        sb.append(")");

        CreateIndexSqlInfo createIndexSqlInfo = new CreateIndexSqlInfo();
        // Unlike the list overload, the alias name is stored here.
        createIndexSqlInfo.setIndexName(shardingIndexName);
        createIndexSqlInfo.setCreateIndexSql(sb.toString());
        return createIndexSqlInfo;
    }

    @Override
    public List<IndexInfo> queryIndexInfos(String dbRoute, String likeTable) {
        likeTable = likeTable.toUpperCase(Locale.ENGLISH);//Oracle
        String queryIndexSql = "SELECT DBMS_METADATA.GET_DDL('INDEX',u.index_name) FROM USER_INDEXES u WHERE u.table_name=?";
        queryIndexSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(queryIndexSql));
        List<IndexInfo> indexInfoList = new ArrayList<>(50);
        try (XDBExternal xdbe = XDBExternal.requiresNew("queryIndexInfos")) {
            xdbe.query(dbRoute, queryIndexSql, new Object[] { likeTable }, rs -> {
                try {
                    while (rs.next()) {
                        IndexInfo indexInfo = new IndexInfo();
                        String returnCreateSQL = rs.getString(1);
                        int p1;
                        if (returnCreateSQL.indexOf("$$\" ON \"") != -1) {//跳过名称含$$的索引
                            continue;
                        }
                        // p1 is kept because it also marks the end of the column list read further
                        // down.
                        p1 = returnCreateSQL.indexOf(")");//第一个后括号-SQL
                        String createIndexSQL = returnCreateSQL.substring(0, p1 + 1);//截取到第一个右括号-SQL
                        // The truncated text is stored as is; createIndexSql(table, IndexInfo) and
                        // addIndex later parse it again.
                        indexInfo.setCreateIndexSql(createIndexSQL);
                        int p2 = createIndexSQL.indexOf("INDEX");//INDEX关键字位置-SQL
                        if (p2 <= 0) {//不存在-SQL
                            continue;
                        }
                        // The text from offset 6 up to INDEX is taken, assuming CREATE starts at
                        // offset 0; CREATE UNIQUE INDEX gives " UNIQUE ", trimmed to UNIQUE, and
                        // only an exact match sets the flag.
                        String uniqueStr = createIndexSQL.substring(6, p2).trim();
                        if (uniqueStr.equals("UNIQUE")) {
                            indexInfo.setUnique(true);
                        }
                        // 处理 CREATE INDEX "ADDRESS"."IDX_OID" on 语法/无法创建分片索引
                        int p3 = createIndexSQL.indexOf(" ON ");//ON关键字位置-SQL
                        if (p3 <= 0) {
                            p3 = createIndexSQL.indexOf(" on ");
                        }
                        String indexNameStr = createIndexSQL.substring(p2 + 6, p3);//表名或索引名称-SQL
                        String[] indexNameArr = indexNameStr.split("\\.");//表名.索引名称-SQL
                        String oriIndexName = SQLUtil.unWrapSQLTableName(indexNameArr[indexNameArr.length - 1]);
                        //索引命名规范限制时，只保留IDX或XDB_IDX_开头的索引
                        if (XDBConfig.isIndexStandardLimit() && !(oriIndexName.toUpperCase(Locale.ENGLISH).startsWith("IDX")
                                || oriIndexName.toUpperCase(Locale.ENGLISH).startsWith("XDB_IDX_"))) {
                            continue;
                        }
                        indexInfo.setIndexName(oriIndexName);

                        // The column list lies between the first ( and the first ), the p1 found
                        // above.
                        int p4 = createIndexSQL.indexOf('(');//首个左括号位置
                        String columnList = createIndexSQL.substring(p4 + 1, p1);
                        // Quotes are stripped before splitting on commas, so each entry is a bare
                        // name, optionally followed by an order keyword.
                        String[] columnArray = columnList.replace("\"", "").split(",");
                        for (String columnDesc : columnArray) {
                            // Any second token after the name marks the column descending: FNAME
                            // DESC gives descending, and FID alone gives ascending.
                            String[] column = columnDesc.trim().split(" ");
                            IndexColumnString columnString;
                            if (column.length > 1) {
                                columnString = new IndexColumnString(column[0], false);
                            } else {
                                columnString = new IndexColumnString(column[0], true);
                            }
                            indexInfo.addIndexColumn(columnString);
                        }
                        // Indexes filtered out by the $$ rule, by a missing INDEX, or by the
                        // naming standard are never added to the list.
                        indexInfoList.add(indexInfo);
                    }
                } catch (SQLException e) {
                    throw ExceptionUtil.wrap(e);
                }
            });
        }
        return indexInfoList;
    }

    @Override
    public void dropIndex(String dbRoute, String table, String index) {
        table = table.toUpperCase(Locale.ENGLISH);//Oracle
        try (XDBExternal xdbe = XDBExternal.requiresNew("dropIndex")) {
            // The index name is used verbatim and not qualified by the table.
            String sql = "drop index " + index;
            sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
            xdbe.execute(dbRoute, sql);
        }
    }

    @Override
    public void dropPkIndex(String dbRoute, String table, String index) {
        table = table.toUpperCase(Locale.ENGLISH);//Oracle
        try (XDBExternal xdbe = XDBExternal.requiresNew("dropPkIndex")) {
            // The named constraint is dropped from the upper-cased table.
            String sql = "alter table " + table + " drop constraint " + index;
            sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
            xdbe.execute(dbRoute, sql);
        }
    }

    @Override
    public void addIndex(String dbRoute, String table, IndexInfo index) {
        table = table.toUpperCase(Locale.ENGLISH);//Oracle
        String createIndexSql = index.getCreateIndexSql();
        StringBuilder sb = new StringBuilder(createIndexSql.length());
        int p1 = createIndexSql.indexOf("INDEX");//INDEX关键字位置-SQL
        // The prefix up to and including INDEX and its space is kept, so UNIQUE is preserved.
        sb.append(createIndexSql, 0, p1 + 6);
        // index.getIndexName() is written as is, with no AliasManager lookup, so it must already
        // be the intended final name.
        sb.append(index.getIndexName()).append(" ON ").append(table).append(' ');
        // Everything from the first ( onward is copied, so the stored SQL must already end at its
        // column list, as queryIndexInfos produces.
        sb.append(createIndexSql.substring(createIndexSql.indexOf('(')));
        try (XDBExternal xdbe = XDBExternal.requiresNew("addIndex")) {
            String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sb.toString()));
            xdbe.execute(dbRoute, sql);
        }
    }

    @Override
    public void renameTable(String dbRoute, String fromTable, String toTable) {
        fromTable = fromTable.toUpperCase(Locale.ENGLISH);//Oracle
        toTable = toTable.toUpperCase(Locale.ENGLISH);//Oracle
        try (XDBExternal xdbe = XDBExternal.requiresNew("renameTable")) {
            StringBuilder renameSql = new StringBuilder();
            // Both names are upper-cased, so they are resolved as unquoted identifiers.
            renameSql.append("ALTER TABLE ").append(fromTable.toUpperCase())
                    .append(" RENAME TO ").append(toTable.toUpperCase());
            String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(renameSql.toString()));
            xdbe.execute(dbRoute, sql);
        }
    }

    @Override
    public void renamePK(String dbRoute, String tableName, String fromPKName, String toPKName) {
        try (XDBExternal xdbe = XDBExternal.requiresNew("renamePK")) {
            StringBuilder renameSql = new StringBuilder();
            renameSql.append("ALTER TABLE ").append(tableName).append(" RENAME CONSTRAINT ")
                    .append(fromPKName).append(" TO ").append(toPKName);
            // The whole statement is upper-cased, so the table and both constraint names passed in
            // mixed case are normalized before execution.
            String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(renameSql.toString().toUpperCase(Locale.ENGLISH)));
            xdbe.execute(dbRoute, sql);
        }
    }

}
