/*
 * Reads PostgreSQL catalog metadata for one table (its columns, primary key and indexes) and
 * builds the DDL text that recreates or changes those objects on another table. Each database call
 * opens its own XDBExternal.requiresNew scope, which try-with-resources closes. Each statement
 * first gets the no-sharding hint from NoShardingHint and is then passed through KSQL.dialect.
 * Index DDL is built in two steps: queryIndexNameList finds the index oids of a table in
 * current_schema(), then pg_get_indexdef returns each definition, and its name and target table
 * are rewritten through AliasManager or, for temp tables, a name derived from the table. Table
 * names are folded to lower case throughout, because they are compared with catalog names and
 * spliced into unquoted SQL.
 */
package kd.bos.xdb.tablemanager.meta;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.tablemanager.AliasManager;
import kd.bos.xdb.temptable.manager.TemptableManager;

/**
 * <h3>用于获取PgSQL类型元数据的实现类</h3>
 */
public final class PgMetaImpl extends MetaAbs {
    
    /**
     * The class keeps no per-call state, so this one shared instance can serve every caller.
     */
    public static final PgMetaImpl instance = new PgMetaImpl();


    /**
     * 获取表字段信息集合
     */
    @Override
    public List<Column> queryColumns(String dbRoute, String table) {
        // Unquoted identifiers are stored folded to lower case in the catalog, so a name such as
        // "T_Bill" must become "t_bill" to match s.table_name below.
        table = table.toLowerCase(Locale.ENGLISH);
        // 获取表所有字段信息
        StringBuilder sql = new StringBuilder();
        // data_type comes from pg_type.typname, so values are internal names such as "numeric",
        // "varchar" or "int4" rather than information_schema's SQL names. getColumnDesc switches
        // on these names. The length, precision and scale columns are null for types they do not
        // apply to.
        sql.append(" select s.column_name,t.typname as data_type ,s.character_maximum_length,s.numeric_precision,s.numeric_scale,s.is_nullable,s.column_default,s.ordinal_position ");
        sql.append(" ,col_description(c.oid, a.attnum)   AS column_comment ");
        sql.append(" from information_schema.columns s "); 
        // The regclass cast maps the schema-qualified name to the table's pg_class oid. In
        // information_schema.columns, ordinal_position is the pg_attribute attnum, so the join
        // finds exactly the column's row, which col_description needs for the comment.
        sql.append(" join pg_class      c ON c.oid = (s.table_schema||'.'||s.table_name)::regclass "); 
        sql.append(" join pg_attribute  a ON a.attrelid = c.oid AND a.attnum = s.ordinal_position ");
        sql.append(" join pg_type t on a.atttypid = t.oid  ");
        // Only the first schema of the search path is searched, so a table of the same name in
        // another schema is never read.
        sql.append(" where s.table_schema = current_schema () and s.table_name = ? order by s.ordinal_position ");
        String querySql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql.toString()));

        // The 50 is only an initial capacity. A missing table returns an empty list.
        List<Column> columnList = new ArrayList<>(50);

        try( final XDBExternal xdbe = XDBExternal.requiresNew( "queryColumns" ) ){

            xdbe.query(dbRoute, querySql, new Object[] {table}, rs -> {
                try{
                    while (rs.next()) {
                        Column column = new Column();

                        String column_name = rs.getString("column_name");
                        String dataType = rs.getString("data_type");
                        // A null length, precision or scale becomes 0, and getColumnDesc reads 0
                        // as "emit no size". For example, a varchar(50) column gives 50, and an
                        // int4 column gives 0 here.
                        long data_length = parseLongNullAsZero(rs.getString("character_maximum_length"));
                        int data_precision = parseIntNullAsZero(rs.getString("numeric_precision"));
                        int data_scale = parseIntNullAsZero(rs.getString("numeric_scale"));
                        // information_schema reports 'YES' or 'NO'. Any other value, including
                        // null, is read as NOT NULL.
                        boolean nullable = "YES".equals(rs.getString("is_nullable"));
                        int column_id = rs.getInt("ordinal_position");
                        String column_comment =rs.getString("column_comment");
                        String column_default = rs.getString("column_default");
                        column.setColumnId(column_id);
                        column.setColumnName(column_name);
                        column.setDataType(dataType);
                        column.setDataDefault(column_default);
                        column.setDataLength(data_length);
                        column.setDataPrecision(data_precision);
                        column.setDataScale(data_scale);
                        column.setNullable(nullable);
                        column.setColumnComment(column_comment);
                        columnList.add(column);
                    }
                } catch( SQLException e ){
                    // The callback cannot throw the checked SQLException, so the exception is
                    // wrapped into an unchecked one that escapes through xdbe.query.
                    throw ExceptionUtil.wrap( e );
                }
            } );
        }
        return columnList;
    }

    /**
     * 添加表字段
     */
    @Override
    public void addColumn(String dbRoute, String table, Column column) {
        table = table.toLowerCase(Locale.ENGLISH);
        try( final XDBExternal xdbe = XDBExternal.requiresNew( "addColumn" ) ) {
            StringBuilder addColumnSql = new StringBuilder(1024);
            // isAddColumn is true, so a catalog default such as "'x'::character varying" loses its
            // cast before it is appended. The result reads like "alter table t_a add fname
            // varchar(50) NOT NULL DEFAULT 'x'".
            addColumnSql.append("alter table ").append(table).append(" add ").append(getColumnDesc(column, true));
            String sql = addColumnSql.toString();
            sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
            xdbe.execute(dbRoute, sql);
        }
    }

    /**
     * 创建表Sql
     */
    @Override
    public String createTableSql(String table, List<Column> columnList) {
        // Only columns are emitted; the primary key is created separately by createPkIndexSql. Two
        // columns give "CREATE TABLE t_a(fid int8 NOT NULL,fname varchar(50) NULL)".
        table = table.toLowerCase(Locale.ENGLISH);
        StringBuilder createTableSQL = new StringBuilder(1024);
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
    

    /**
     * Produces COMMENT ON COLUMN table.column IS '...'. A comment such as It's becomes 'It''s',
     * because a single quote is doubled inside a PostgreSQL string literal.
     */
    @Override
    public String alterCommentSql( String table, Column column ){
        table = table.toLowerCase(Locale.ENGLISH);
        StringBuilder sql = new StringBuilder();
        sql.append( "COMMENT ON COLUMN " );
        sql.append( table ).append( "." ).append( column.getColumnName() );
        sql.append( "  IS '" );
        // 转义注释中的单引号
        sql.append( String.valueOf( column.getColumnComment() ).replace( "'", "''" ) ).append( "'" );
        return sql.toString();
    }

    /**
     * 拼装数据库字段信息
     */
    private String getColumnDesc(Column column, boolean isAddColumn) {
        // The column is rendered as name, type with optional size, nullability and optional
        // default. Both createTableSql and addColumn use this text.
        StringBuilder columnDesc = new StringBuilder(1024);
        columnDesc.append(column.getColumnName()).append(" ");

        String dataType = column.getDataType();
        long dataLength = column.getDataLength();
        int dataScale = column.getDataScale();
        int dataPrecision = column.getDataPrecision();

        columnDesc.append(dataType);
        // The type name is matched literally against the typname values that queryColumns reads,
        // so only "numeric" takes the precision/scale branch.
        switch (dataType) {
            // numericType, precision, scale
            case "numeric":
                // numeric with precision 23 and scale 10 gives "numeric(23,10)". Precision 18 with
                // scale 0 gives "numeric(18)". Both 0 leave plain "numeric", which is
                // unconstrained.
                if (dataScale != 0) {
                    columnDesc.append('(').append(dataPrecision).append(',').append(dataScale).append(')');
                } else if (dataPrecision != 0) {
                    columnDesc.append('(').append(dataPrecision).append(")");
                }
                break;
            default:
                // Any other type gets a size only when a length is known. For example, varchar
                // with length 50 gives "varchar(50)", while int4, whose length was read as 0,
                // stays "int4".
                if (dataLength != 0) {
                    columnDesc.append('(').append(dataLength).append(')');
                }
                break;
        }

        // Nullability is always written out, so the resulting DDL never depends on the server's
        // default.
        columnDesc.append(column.isNullable() ? " NULL" : " NOT NULL");
        // A null or empty default emits no DEFAULT clause at all.
        if (column.getDataDefault() != null && column.getDataDefault().length() > 0) {
            columnDesc.append(" DEFAULT ");
            String dataDefault = column.getDataDefault();
            if (isAddColumn) {
                // Catalog defaults carry a cast, e.g. "'abc'::character varying". For ADD COLUMN
                // the text is cut at the last "::" to leave "'abc'". If "::" is absent, at position
                // 0 or inside a call such as "nextval('s'::regclass)", the whole text is kept.
                int castPos = dataDefault.lastIndexOf("::");
                if (dataDefault.indexOf(')', castPos) > castPos) {
                    castPos = -1;
                }
                columnDesc.append(dataDefault, 0, castPos > 0 ? castPos : dataDefault.length());
            } else {
                // For CREATE TABLE the catalog text is kept as it is, cast included. A default
                // made only of whitespace, such as "  ", is written as the literal ' ' so the
                // clause stays valid SQL.
                columnDesc.append(dataDefault.trim().length()==0 ? "' '" : dataDefault);
            }
        }
        return columnDesc.toString();
    }


    /**
     * 获取主键对象
     */
    @Override
    public PkInfo queryPkInfo(String dbRoute, String table) {
        // Rows come back in key-column order, so a composite key keeps its column sequence. Each
        // row carries the same constraint name. With no primary key the returned PkInfo has no
        // name and no columns.
        table = table.toLowerCase(Locale.ENGLISH);
        StringBuilder sql = new StringBuilder();
        sql.append(" select kcu.column_name,tc.constraint_name from information_schema.table_constraints tc "); 
        // Key columns are matched to their constraint by name and schema. The primary-key name is
        // that of its backing index, and index names are unique within a schema.
        sql.append(" join information_schema.key_column_usage kcu ON tc.constraint_name = kcu.constraint_name AND tc.table_schema = kcu.table_schema ");  
        sql.append(" where tc.table_schema = current_schema()  AND tc.table_name = ? AND tc.constraint_type = 'PRIMARY KEY' order by kcu.ordinal_position; ");
        PkInfo pkInfo = new PkInfo();
        try( final XDBExternal xdbe = XDBExternal.requiresNew( "queryPkInfo" ) ) {
            xdbe.query(dbRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(sql.toString())), new Object[] {table}, rs -> {
                try {
                    while (rs.next()) {
                        String constraint_name = rs.getString("constraint_name");
                        String column_name = rs.getString("column_name");
                        pkInfo.setIndexName(constraint_name);
                        pkInfo.addColumn(column_name,true);
                    }
                } catch( SQLException e ){
                    throw ExceptionUtil.wrap( e );
                }
            });
        }
        return pkInfo;
    }

    /**
     * 拼装创建主键Sql
     */
    @Override
    public String createPkIndexSql(String table, PkInfo pkInfo) {
        table = table.toLowerCase(Locale.ENGLISH);
        StringBuilder createTablePK = new StringBuilder(256);
        // The statement reads like "ALTER TABLE t_a ADD CONSTRAINT name PRIMARY KEY(c1,c2)", with
        // the columns in PkInfo's order.
        createTablePK.append("ALTER TABLE ").append(table).append(" ADD CONSTRAINT ");

        String indexName = pkInfo.getIndexName();
        // The constraint name is replaced by its alias for this table. A temp table stands beside
        // its facade, which keeps the name, so its key is named after the temp table.
        String shardingIndexName = TemptableManager.isTemptable(table) ? table + "_pkey"
                : AliasManager.get().getIndexAliasName(table, indexName);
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

    /**
     * 获取索引Sql信息对象列表
     */
    @Override
    public List<CreateIndexSqlInfo> createIndexSql(String dbRoute, String oriTable, String likeTable, PkInfo pkInfo) {
        // Index definitions are read from likeTable but rewritten to target oriTable. The
        // lower-case copy is kept in a separate local because the lambda below needs an
        // effectively final variable.
        String table = oriTable.toLowerCase(Locale.ENGLISH);
        likeTable = likeTable.toLowerCase(Locale.ENGLISH);
        List<PgIndexMetaInfo> indexNameList = queryIndexNameList(dbRoute, likeTable);
        // #oid# is a placeholder. It is replaced with the numeric oid of each index, which holds
        // only digits and so is safe as a replaceFirst replacement.
        String queryCreateIndexSql =  "select pg_get_indexdef(#oid#)";
        List<CreateIndexSqlInfo> createIndexSqlInfoList = new ArrayList<>(50);
        try( final XDBExternal xdbe = XDBExternal.requiresNew( "createIndexSql" ) ) {
            for (PgIndexMetaInfo pgIndexMetaInfo : indexNameList) {
                // The index that backs the primary key shares the constraint's name and is left
                // out here. If pkInfo has no name, equalsIgnoreCase(null) is false and no index is
                // skipped.
                if (pgIndexMetaInfo.getIndexName().equalsIgnoreCase(pkInfo.getIndexName())) {
                    continue;
                }
                CreateIndexSqlInfo createIndexSqlInfo = new CreateIndexSqlInfo();
                createIndexSqlInfo.setIndexName(pgIndexMetaInfo.getIndexName());
                String queryCreateSql = queryCreateIndexSql.replaceFirst("#oid#",String.valueOf(pgIndexMetaInfo.getOid()));
                queryCreateSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(queryCreateSql));
                // One pg_get_indexdef query runs per index, all inside the same xdbe scope. If it
                // returns no row, the info is still added but holds no SQL.
                xdbe.query(dbRoute, queryCreateSql, null, rs -> {
                    try {
                        while (rs.next()) {
                            String returnCreateSql = rs.getString(1);
                            // The catalog text, such as "CREATE INDEX idx_f ON public.t_src USING
                            // btree (fa)", is rewritten to carry the new index name and target
                            // table.
                            createIndexSqlInfo.setCreateIndexSql(assembleCreateIndexSql(returnCreateSql, table));
                        }
                    }catch( SQLException e ){
                        throw ExceptionUtil.wrap( e );
                    }
                });
                createIndexSqlInfoList.add(createIndexSqlInfo);
            }
        }
        return createIndexSqlInfoList;
    }

    /**
     * 根据索引描述信息对象获取索引Sql对象
     */
    @Override
    public CreateIndexSqlInfo createIndexSql(String table, IndexInfo indexInfo) {
        table = table.toLowerCase(Locale.ENGLISH);
        // The stored text is expected to be in pg_get_indexdef form: "CREATE [UNIQUE] INDEX name
        // ON schema.table USING method (cols)". The positions found below depend on that layout.
        String oriCreateSql = indexInfo.getCreateIndexSql();
        //组装 create [unique] index xxx_name on table_name using method (c1,c2,c3)
        StringBuilder sb = new StringBuilder(oriCreateSql.length());
        int indexKeywordPos = oriCreateSql.indexOf("INDEX");
        int onPos = oriCreateSql.indexOf("ON");
        int usingPos = oriCreateSql.indexOf("USING");
        int openParenPos = oriCreateSql.indexOf("(");

        // indexKeywordPos + 6 skips "INDEX " and ends the name just before "ON". For example,
        // "CREATE INDEX idx_a ON public.t USING btree (fa)" yields "idx_a".
        String oriIndexName = oriCreateSql.substring(indexKeywordPos + 6, onPos).trim();
        String shardingIndexName = AliasManager.get().getIndexAliasName(table, oriIndexName);
        // The prefix before INDEX keeps "CREATE " or "CREATE UNIQUE ". The extra space that
        // follows is harmless in SQL.
        sb.append(oriCreateSql, 0, indexKeywordPos).append(" INDEX ").append(shardingIndexName);
        sb.append(" ON ").append(table).append(' ');
        // Copies the text from "USING" through the first "(" inclusive, such as "USING btree (".
        // The original column list is then replaced by the columns held in indexInfo.
        sb.append(oriCreateSql, usingPos, openParenPos + 1);
        List<IndexColumnString> columnStringList = indexInfo.getColumnNameList();
        int i = 0;
        // Columns are joined with commas, and DESC is added for a non-ascending column. Columns fa
        // ascending and fb descending give "fa,fb DESC)".
        for (IndexColumnString columnString : columnStringList) {
            sb.append(columnString.getColumn());
            if(!columnString.isAsc()) {
                sb.append(" DESC");
            }
            if(i < columnStringList.size()-1 ) {
                sb.append(",");
            }
            i++;
        }
        sb.append(")");

        CreateIndexSqlInfo createIndexSqlInfo = new CreateIndexSqlInfo();
        createIndexSqlInfo.setIndexName(shardingIndexName);
        createIndexSqlInfo.setCreateIndexSql(sb.toString());

        return createIndexSqlInfo;
    }

    /**
     * 拼装创建索引的Sql
     */
    private String assembleCreateIndexSql(String returnCreateSql, String table) {
        table = table.toLowerCase(Locale.ENGLISH);
        StringBuilder sb = new StringBuilder(returnCreateSql.length());
        int indexKeywordPos = returnCreateSql.indexOf("INDEX");
        int onPos = returnCreateSql.indexOf("ON");
        int usingPos = returnCreateSql.indexOf("USING");
        // The name is taken between "INDEX " and "ON" and passed to SQLUtil.unWrapSQLTableName
        // before it is aliased or prefixed.
        String oriIndexName = SQLUtil.unWrapSQLTableName(returnCreateSql.substring(indexKeywordPos + 6, onPos).trim());
        // Index names are per schema: a temp table's index is named after the temp table, as its key is.
        String shardingIndexName = TemptableManager.isTemptable(table) ? table + "_" + oriIndexName
                : AliasManager.get().getIndexAliasName(table, oriIndexName);
        // For example, "CREATE INDEX idx_f ON public.t_src USING btree (fa)" for the non-temp
        // table t_dst becomes "CREATE  INDEX <alias> ON t_dst USING btree (fa)". For a temp table
        // t_tmp, the name becomes t_tmp_idx_f.
        sb.append(returnCreateSql, 0, indexKeywordPos).append(" INDEX ").append(shardingIndexName);
        sb.append(" ON ").append(table).append(' ');
        sb.append(returnCreateSql.substring(usingPos));
        return sb.toString();
    }

    /**
     * 获取表的索引信息
     */
    @Override
    public List<IndexInfo> queryIndexInfos(String dbRoute, String likeTable) {
        // Unlike createIndexSql, the primary-key index is not skipped here, so it also appears in
        // the result.
        likeTable = likeTable.toLowerCase(Locale.ENGLISH);
        List<PgIndexMetaInfo> indexNameList = this.queryIndexNameList(dbRoute,likeTable);
        String queryCreateIndexSql = "select pg_get_indexdef(#oid#)";
        List<IndexInfo> indexInfoList = new ArrayList<>(50);
        try( final XDBExternal xdbe = XDBExternal.requiresNew( "queryIndexInfos" ) ) {
            for (PgIndexMetaInfo pgIndexMetaInfo : indexNameList) {
                IndexInfo indexInfo = new IndexInfo();
                // The IndexInfo is added to the list before the query fills it, so an index whose
                // definition returns no row is still listed by name only.
                indexInfoList.add(indexInfo);
                indexInfo.setIndexName(pgIndexMetaInfo.getIndexName());
                String queryCreateSql = queryCreateIndexSql.replaceFirst("#oid#",String.valueOf(pgIndexMetaInfo.getOid()));
                queryCreateSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(queryCreateSql));
                xdbe.query(dbRoute, queryCreateSql, null, rs -> {
                    try {
                        while (rs.next()) {
                            String returnCreateSql = rs.getString(1);
                            indexInfo.setCreateIndexSql(returnCreateSql);
                            int indexKeywordPos = returnCreateSql.indexOf("INDEX");
                            // Offset 6 is the length of "CREATE". The text between it and "INDEX"
                            // is "UNIQUE" for a unique index and empty otherwise.
                            String uniqueStr =returnCreateSql.substring(6,indexKeywordPos).trim();
                            if(uniqueStr.equals("UNIQUE")){
                                indexInfo.setUnique(true);
                            }
                            // The column list is read between the first "(" and the first ")" and
                            // split on commas. A definition ending in "(fa, fb DESC)" gives "fa"
                            // and "fb DESC".
                            int openParenPos = returnCreateSql.indexOf('(');
                            int closeParenPos = returnCreateSql.indexOf(')');
                            String columnList = returnCreateSql.substring(openParenPos + 1, closeParenPos);
                            String[] columnArray = columnList.split(",");
                            for (String columnDesc : columnArray) {
                                String[] column = columnDesc.trim().split(" ");
                                IndexColumnString columnString;
                                // Any column entry with more than one word is recorded as
                                // descending and its first word is kept as the name. A single word
                                // means ascending.
                                if(column.length>1){
                                    columnString = new IndexColumnString(column[0],false);
                                }else{
                                    columnString = new IndexColumnString(column[0],true);
                                }
                                indexInfo.addIndexColumn(columnString);
                            }
                        }
                    }catch( SQLException e ){
                        throw ExceptionUtil.wrap( e );
                    }
                });
            }
        }
        return indexInfoList;
    }

    /**
     * 获取相关表的索引名列表
     */
    private List<PgIndexMetaInfo> queryIndexNameList(String dbRoute, String likeTable) {
        // Returns the oid and name of every index on the table in current_schema(). There is no
        // ORDER BY, so the order is whatever the server returns.
        likeTable = likeTable.toLowerCase(Locale.ENGLISH);
        StringBuilder queryIndexNameSql = new StringBuilder();
        queryIndexNameSql.append(" select i.oid, i.relname from pg_class i, pg_index ix,pg_class t,pg_namespace n ");
        // relkind 'i' limits i to index relations. pg_index links each index (indexrelid) to its
        // table (indrelid).
        queryIndexNameSql.append(" where i.relkind = 'i' and i.oid = ix.indexrelid and t.relnamespace = n.oid and t.oid = ix.indrelid "); 
        queryIndexNameSql.append(" and n.nspname = current_schema() and t.relname = ? ");
        List<PgIndexMetaInfo> indexNames = new ArrayList<>(50);
        try( final XDBExternal xdbe = XDBExternal.requiresNew( "queryIndexNameList" ) ) {
            xdbe.query(dbRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(queryIndexNameSql.toString())), new Object[] {likeTable}, rs -> {
                try {
                    while (rs.next()) {
                        // The oid is read as a long because PostgreSQL oids are unsigned 32-bit
                        // values and can exceed the int range.
                        long oid = rs.getLong(1);
                        String indexName = rs.getString(2);
                        PgIndexMetaInfo indexMetaInfo = new PgIndexMetaInfo();
                        indexMetaInfo.setOid(oid);
                        indexMetaInfo.setIndexName(indexName);
                        indexNames.add(indexMetaInfo);
                    }
                }catch( SQLException e ){
                    throw ExceptionUtil.wrap( e );
                }
            });
        }
        return indexNames;
    }

    /**
     * 在指定表上删除指定索引
     */
    @Override
    public void dropIndex(String dbRoute, String table, String index) {
        table = table.toLowerCase(Locale.ENGLISH);
        try( final XDBExternal xdbe = XDBExternal.requiresNew( "dropIndex" ) ) {
            // A PostgreSQL DROP INDEX names only the index, since index names are unique within a
            // schema, so the table does not appear in the statement.
            String sql = "drop index " + index;
            sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
            xdbe.execute(dbRoute, sql);
        }
    }

    /**
     * 在指定表上删除主键索引
     */
    @Override
    public void dropPkIndex(String dbRoute, String table, String index) {
        table = table.toLowerCase(Locale.ENGLISH);
        try( final XDBExternal xdbe = XDBExternal.requiresNew( "dropPkIndex" ) ) {
            // A primary key is removed as a constraint, and PostgreSQL drops its backing index
            // with it.
            String sql = "alter table " + table + " drop constraint " + index;
            sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
            xdbe.execute(dbRoute, sql);
        }
    }

    /**
     * 在指定表上添加索引
     */
    @Override
    public void addIndex(String dbRoute, String table, IndexInfo index) {
        table = table.toLowerCase(Locale.ENGLISH);
        // The stored definition is rewritten for this table by assembleCreateIndexSql before it is
        // executed, so the index gets its aliased or temp-derived name.
        String createIndexSql = assembleCreateIndexSql(index.getCreateIndexSql(), table);
        try( final XDBExternal xdbe = XDBExternal.requiresNew( "addIndex" ) ) {
            String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(createIndexSql));
            xdbe.execute(dbRoute, sql);
        }
    }

    /**
     * 更新表名字
     */
    @Override
    public void renameTable(String dbRoute, String fromTable, String toTable) {
        fromTable = fromTable.toLowerCase(Locale.ENGLISH);
        toTable = toTable.toLowerCase(Locale.ENGLISH);
        try( final XDBExternal xdbe = XDBExternal.requiresNew( "renameTable" ) ) {
            StringBuilder renameSql = new StringBuilder();
            // Gives "alter table a rename to b" with both names in lower case.
            renameSql.append("alter table ").append(fromTable.toLowerCase()).append(" rename to ")
                    .append(toTable.toLowerCase());
            String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(renameSql.toString()));
            xdbe.execute(dbRoute, sql);
        }
    }

    @Override
    public void renamePK( String dbRoute, String tableName, String fromPKName, String toPKName ){
        try{
            try( final XDBExternal xdbe = XDBExternal.requiresNew( "renamePK" ) ){
                StringBuilder renameSql = new StringBuilder();
                renameSql.append( "alter table " )
                        .append( tableName )
                        .append( " rename constraint " )
                        .append( fromPKName )
                        .append( " to " )
                        .append( toPKName );
                // The whole statement, constraint names included, is folded to lower case before
                // the hint and dialect are applied.
                String sql = KSQL.dialect( NoShardingHint.genNoShardingSQL( renameSql.toString().toLowerCase( Locale.ENGLISH ) ) );
                xdbe.execute( dbRoute, sql );
            }
        }catch( Exception e ){
            log.error( "renamePK error:" + e.getMessage(), e );
        }
    }
}
