/*
 * Decides for each batch whether an insert, update or delete can skip ordinary JDBC batching and
 * run through PostgreSqlHighBatch. execute first needs the thread's DBHighBatchContext and a
 * PostgreSQL connection outside autocommit. check then parses the SQL into a HighBatchResult, and
 * group assigns each parameter row to a physical table. Every rejection is appended to the
 * result's failure text and makes execute return null, so the caller batches normally.
 */
package kd.bos.xdb.highbatch;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.postgresql.core.BaseConnection;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUpdateSetItem;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;

import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.highbatch.pgseries.PostgreSqlHighBatch;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.parser.SQLParser;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.PgMetaImpl;

/**
 * 高性能批量的引擎侧：在 DBHighBatchContext 下检查批量SQL(单表 insert/update/delete，值与条件都是 col = ?，
 * 条件用 AND 连接)，符合且连接是 PostgreSQL 事务连接时，按物理表分组，经 COPY 临时表执行。
 */
public final class HighBatchExecutor implements XDBLogable {

    /**
     * 返回 null 表示不走高性能批量，调用方执行普通批量。srs 为 null 表示SQL不分片，route 为连接 con 的路由。
     * 临时表 ON COMMIT DROP，所以必须在调用方的事务里执行(自动提交的连接走普通批量)。
     */
    public static int[] execute(String sql, List<Object[]> paramsList, ShardingResult[] srs, String route,
            Connection con) throws SQLException, IOException {
        // No DBHighBatchContext on this thread: fall back at once.
        DBHighBatchContext ctx = DBHighBatchContext.get();
        // isWrapperFor also accepts pool wrappers around a PostgreSQL BaseConnection.
        if (ctx == null || !con.isWrapperFor(BaseConnection.class) || con.getAutoCommit()) {
            return null;
        }
        HighBatchResult r = check(sql, route);
        // Stored before grouping; group may still mark this same result as rejected, and the
        // context then reflects that.
        ctx.setHighBatchResult(r);
        Map<String, List<Object[]>> rowsByTable = r.isHighBatch() ? group(r, paramsList, srs, route) : null;
        PostgreSqlHighBatch pg = PostgreSqlHighBatch.instance;
        // rowsByTable is non-null exactly when the result is still high batch, so column metadata
        // is prepared only for accepted batches.
        if (rowsByTable != null) {
            pg.generalPgSqlBatchInfo(r, ctx.getIndexFields());
        }
        if (!r.isHighBatch()) {
            // The context's description is logged before the caller falls back to ordinary
            // batching.
            log.info(ctx.toString());
            return null;
        }
        // Rows go out per physical table in chunks of the configured size; e.g. 2500 rows with
        // size 1000 give chunks 0-999, 1000-1999 and 2000-2499.
        int size = HighBatchConfig.getCurrentContextBatchSize();
        for (Map.Entry<String, List<Object[]>> e : rowsByTable.entrySet()) {
            pg.generalBatchSql(r, e.getKey());
            List<Object[]> rows = e.getValue();
            for (int i = 0; i < rows.size(); i += size) {
                pg.batchByCopyFromTb(con, rows.subList(i, Math.min(rows.size(), i + size)), r);
                // 同一事务的下一批要重建同名临时表
                try (Statement st = con.createStatement()) {
                    // The temp table name is tm plus the logical table name, so every chunk of
                    // every physical table reuses it.
                    st.execute("DROP TABLE tm" + r.getTable());
                }
            }
        }
        // 与 batchByCopyFromTb 一样按参数行计数
        if (HighBatchConfig.isBatchMode()) {
            // Batch mode reports one total, e.g. {3} for three rows; otherwise each row reports 1,
            // giving {1, 1, 1}.
            return new int[] { paramsList.size() };
        }
        int[] ret = new int[paramsList.size()];
        Arrays.fill(ret, 1);
        return ret;
    }

    /**
     * 检查SQL，填写表、类型、字段、条件字段和按参数顺序的列定义；不符合时记下原因并 setHighBatch(false)。
     */
    static HighBatchResult check(String sql, String route) {
        HighBatchResult r = new HighBatchResult();
        try {
            // Any parse or shape failure throws a RuntimeException, which the catch below records
            // as the reason, so rejections come back in r rather than as exceptions.
            SQLStatement st = SQLParser.parse1_stmt(sql);
            SQLTableSource ts;
            if (st instanceof SQLInsertStatement) {
                SQLInsertStatement ins = (SQLInsertStatement) st;
                r.setBatchSqlType(BatchSqlType.insert);
                ts = ins.getTableSource();
                // Only a single VALUES row whose value count matches the column list is accepted;
                // multi-row VALUES and INSERT ... SELECT are rejected.
                List<SQLExpr> values = ins.getValuesList().size() == 1 ? ins.getValuesList().get(0).getValues() : null;
                if (ins.getQuery() != null || values == null || values.size() != ins.getColumns().size()) {
                    throw new IllegalArgumentException("Insert must list its columns with one VALUES row");
                }
                for (int i = 0; i < values.size(); i++) {
                    // Field order follows the column list, which pairs each column with its
                    // placeholder in parameter order.
                    r.getFieldList().add(eq(ins.getColumns().get(i), values.get(i)));
                }
            } else if (st instanceof SQLUpdateStatement && ((SQLUpdateStatement) st).getFrom() == null) {
                SQLUpdateStatement upd = (SQLUpdateStatement) st;
                r.setBatchSqlType(BatchSqlType.update);
                ts = upd.getTableSource();
                // SET placeholders come before WHERE ones, so fields and then conditions follow
                // parameter order; e.g. SET a=?, b=? WHERE id=? gives fields [a, b] and conditions
                // [id].
                for (SQLUpdateSetItem item : upd.getItems()) {
                    r.getFieldList().add(eq(item.getColumn(), item.getValue()));
                }
                where(upd.getWhere(), r.getConditionFieldList());
            } else if (st instanceof SQLDeleteStatement && ((SQLDeleteStatement) st).getFrom() == null
                    && ((SQLDeleteStatement) st).getUsing() == null) {
                SQLDeleteStatement del = (SQLDeleteStatement) st;
                r.setBatchSqlType(BatchSqlType.delete);
                ts = del.getTableSource();
                where(del.getWhere(), r.getConditionFieldList());
            } else {
                throw new IllegalArgumentException("Only single-table insert, update and delete are supported");
            }
            // The target must be a bare identifier; a qualified name such as s.t is rejected.
            if (!(ts instanceof SQLExprTableSource) || !(((SQLExprTableSource) ts).getExpr() instanceof SQLIdentifierExpr)) {
                throw new IllegalArgumentException("Unsupported table '" + ts + "'");
            }
            r.setTable(name(((SQLExprTableSource) ts).getExpr()));
            Map<String, Column> columns = new HashMap<>();
            // Metadata is read for this connection's route and keyed by lower-case name, matching
            // the lower-cased identifiers produced by name.
            for (Column c : PgMetaImpl.instance.queryColumns(route, r.getTable())) {
                columns.put(c.getColumnName().toLowerCase(Locale.ENGLISH), c);
            }
            List<String> names = new ArrayList<>(r.getFieldList());
            names.addAll(r.getConditionFieldList());
            for (String n : names) {
                // Removing each match rejects a column used twice, e.g. SET a=? WHERE a=?, and
                // leaves coldefList in parameter order.
                Column c = columns.remove(n);
                if (c == null) {
                    throw new IllegalArgumentException("Unknown or repeated column '" + n + "'");
                }
                r.getColdefList().add(c);
            }
        } catch (RuntimeException e) {
            r.getFailedMsg().append(e.getMessage()).append(System.lineSeparator());
            r.setHighBatch(false);
        }
        return r;
    }

    /**
     * Flattens the WHERE tree: AND recurses left then right, so a=? AND (b=? AND c=?) yields [a,
     * b, c]; OR, other operators and a missing WHERE are rejected.
     */
    private static void where(SQLExpr w, List<String> fields) {
        SQLBinaryOperator op = w instanceof SQLBinaryOpExpr ? ((SQLBinaryOpExpr) w).getOperator() : null;
        if (op == SQLBinaryOperator.BooleanAnd) {
            where(((SQLBinaryOpExpr) w).getLeft(), fields);
            where(((SQLBinaryOpExpr) w).getRight(), fields);
        } else if (op == SQLBinaryOperator.Equality) {
            fields.add(eq(((SQLBinaryOpExpr) w).getLeft(), ((SQLBinaryOpExpr) w).getRight()));
        } else {
            throw new IllegalArgumentException("Condition must be col = ? joined by AND: " + w);
        }
    }

    /**
     * Accepts only an unqualified column paired with a bare ? placeholder, in that order; ? = a
     * and named parameters are rejected.
     */
    private static String eq(SQLExpr col, SQLExpr value) {
        if (!(col instanceof SQLIdentifierExpr) || !(value instanceof SQLVariantRefExpr)
                || !"?".equals(((SQLVariantRefExpr) value).getName())) {
            throw new IllegalArgumentException("Not col = ?: " + col + " = " + value);
        }
        return name(col);
    }

    private static String name(SQLExpr e) {
        return ((SQLIdentifierExpr) e).normalizedName().toLowerCase(Locale.ENGLISH);
    }

    /**
     * 按物理表分组各行的分片参数；某行分到别的表(如索引表)、别的路由，或参数个数不符时不走高性能批量。
     */
    private static Map<String, List<Object[]>> group(HighBatchResult r, List<Object[]> paramsList,
            ShardingResult[] srs, String route) {
        Map<String, List<Object[]>> rowsByTable = new LinkedHashMap<>();
        // Unsharded SQL forms one group under the logical table, with the caller's rows as they
        // are.
        if (srs == null) {
            rowsByTable.put(r.getTable(), paramsList);
            return rowsByTable;
        }
        for (ShardingResult sr : srs) {
            for (SQLInfo si : sr.getSQLInfos()) {
                String table = si.getShardingTable() == null ? r.getTable() : si.getShardingTable();
                TableName tn = TableName.of(table);
                // One mismatching row rejects the whole batch; e.g. with 3 column definitions, a
                // rewritten SQL binding 4 parameters fails the count check.
                if (!tn.getOriginalName().equals(r.getTable()) || !(tn.isOriginalTable() || tn.isDataTable())
                        || (si.isShardingSQL() && !route.equalsIgnoreCase(si.getDbRoute()))
                        || si.getParams() == null || si.getParams().length != r.getColdefList().size()) {
                    r.getFailedMsg().append("Sharded statement not supported: ").append(si.getSql())
                            .append(System.lineSeparator());
                    r.setHighBatch(false);
                    return null;
                }
                // LinkedHashMap keeps tables in first-seen order and each table's rows in input
                // order.
                rowsByTable.computeIfAbsent(table, k -> new ArrayList<>()).add(si.getParams());
            }
        }
        return rowsByTable;
    }
}
