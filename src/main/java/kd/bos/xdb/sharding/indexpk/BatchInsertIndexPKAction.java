/*
 * Collects index-table rows on each thread while sharded inserts run, then writes them in one
 * pass. add appends a Row to a list held in a thread-local and creates the list on first use.
 * commitActionIfPresent takes that list and clears the thread-local. It then builds a
 * parameterized insert into each row's PK table and runs it under a management context routed to
 * that row's database route. Rows recorded on another thread are never seen, so add and
 * commitActionIfPresent must run on the same thread.
 */
package kd.bos.xdb.sharding.indexpk;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.util.ThreadLocals;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.TableName;

/**
 * 分表写入时登记的索引表行(主键、分片序号、索引字段值)，语句分表完成后由 commitActionIfPresent 写入索引表
 * (分表所在路由，当前事务内)。
 */
public final class BatchInsertIndexPKAction {

    /**
     * Pending rows for this thread; null until the first add, and null again after
     * commitActionIfPresent.
     */
    private static final ThreadLocal<List<Row>> th = ThreadLocals.create();

    public static void add(String table, String dbRoute, Object pk, long index, List<String> indexFields,
            List<Object> indexValues) {
        List<Row> rows = th.get();
        if (rows == null) {
            rows = new ArrayList<>();
            th.set(rows);
        }
        rows.add(new Row(table, dbRoute, pk, index, indexFields, indexValues));
    }

    public static void commitActionIfPresent() {
        List<Row> rows = th.get();
        if (rows == null) {
            return;
        }
        // Removed before any insert runs, so if one insert throws, the remaining rows of this
        // batch are not written by a later call either.
        th.remove();
        for (Row row : rows) {
            StringBuilder sql = new StringBuilder(128).append("insert into ")
                    .append(TableName.of(row.table).getPKTable()).append(" (fpk,findex");
            StringBuilder values = new StringBuilder(" values (?,?");
            // Two fixed slots for fpk and findex, then one per index field; e.g. fields a and b
            // give four parameters and "(fpk,findex,a,b) values (?,?,?,?)".
            Object[] params = new Object[2 + row.indexFields.size()];
            params[0] = row.pk;
            params[1] = row.index;
            for (int i = 0; i < row.indexFields.size(); i++) {
                sql.append(',').append(row.indexFields.get(i));
                values.append(",?");
                params[2 + i] = row.indexValues.get(i);
            }
            sql.append(')').append(values).append(')');
            try (XDBManageContext xm = XDB.get().withManageContext()) {
                xm.setRoute(row.dbRoute);
                // Marked as no-sharding so the PK-table insert runs as written instead of being
                // split again.
                XDB.get().execute(KSQL.dialect(NoShardingHint.genNoShardingSQL(sql.toString())), params);
            } catch (SQLException e) {
                throw ExceptionUtil.wrap(e);
            }
        }
    }

    private static final class Row {
        final String table;
        final String dbRoute;
        final Object pk;
        final long index;
        final List<String> indexFields;
        final List<Object> indexValues;

        Row(String table, String dbRoute, Object pk, long index, List<String> indexFields, List<Object> indexValues) {
            this.table = table;
            this.dbRoute = dbRoute;
            this.pk = pk;
            this.index = index;
            this.indexFields = indexFields;
            this.indexValues = indexValues;
        }
    }
}
