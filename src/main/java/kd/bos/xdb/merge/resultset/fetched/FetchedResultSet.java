/*
 * Wraps a JDBC result set and reads its rows ahead into a queue, so callers consume rows from
 * memory while the source is read in batches. The static fetch creates the wrapper and does a
 * first fill, and nextRow refills only when the queue runs dry. Once a fill comes back short, or
 * fetchSize is zero or below so everything was read, the source is closed and exhausted stays
 * true. doClose closes the source only if fill has not already done so.
 */
package kd.bos.xdb.merge.resultset.fetched;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;

import kd.bos.xdb.merge.resultset.ColumnMeta;
import kd.bos.xdb.merge.resultset.RowResultSet;

/**
 * 预读分片结果集的行(每次 fetchSize 行，<=0 为全部)，读完即关闭源结果集，连接可尽早归还。
 */
public class FetchedResultSet extends RowResultSet {
	private final ResultSet rs;
	private final int fetchSize;
	/**
	 * Rows read from the source but not yet returned by nextRow, in source order.
	 */
	private final ArrayDeque<Object[]> rows = new ArrayDeque<>();
	private boolean exhausted;

	private FetchedResultSet(ResultSet rs, int fetchSize) throws SQLException {
		super(new ColumnMeta(rs.getMetaData()));
		this.rs = rs;
		this.fetchSize = fetchSize;
	}

	/**
	 * An argument that is already a FetchedResultSet is returned as is, so it is not wrapped or
	 * read a second time.
	 */
	public static ResultSet fetch(ResultSet rs, int fetchSize) throws SQLException {
		if (rs instanceof FetchedResultSet) {
			return rs;
		}
		FetchedResultSet frs = new FetchedResultSet(rs, fetchSize);
		frs.fill();
		return frs;
	}

	private void fill() throws SQLException {
		int n = 0;
		while ((fetchSize <= 0 || n < fetchSize) && rs.next()) {
			rows.add(readRow(rs, meta.getColumnCount()));
			n++;
		}
		// Reading fewer rows than fetchSize means the source ran out. Example: fetchSize 100 with
		// 100 rows fills 100 and stays open, then the next fill reads 0 and closes.
		if (fetchSize <= 0 || n < fetchSize) {
			exhausted = true;
			rs.close();
		}
	}

	@Override
	protected Object[] nextRow() throws SQLException {
		if (rows.isEmpty() && !exhausted) {
			fill();
		}
		// poll returns null once the queue is empty and the source is exhausted.
		return rows.poll();
	}

	@Override
	protected void doClose() throws SQLException {
		rows.clear();
		// Guards against a second close when fill already closed the source.
		if (!exhausted) {
			exhausted = true;
			rs.close();
		}
	}
}
