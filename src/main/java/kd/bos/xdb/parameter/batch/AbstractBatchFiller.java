/*
 * Adds parameter rows to a JDBC batch: fill binds each row through the subclass's bind, then calls
 * addBatch.
 */
package kd.bos.xdb.parameter.batch;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * 批量填充：每行参数绑定后调用addBatch加入批。
 */
public abstract class AbstractBatchFiller {
	protected final boolean shardingSQL;
	protected final PreparedStatement ps;

	protected AbstractBatchFiller(boolean shardingSQL, PreparedStatement ps) {
		this.shardingSQL = shardingSQL;
		this.ps = ps;
	}

	/**
	 * Rows are added in list order, and an empty list adds nothing.
	 */
	public void fill(List<Object[]> rows) throws SQLException {
		for (Object[] row : rows) {
			fill(row);
		}
	}

	public void fill(Object[] row) throws SQLException {
		// Binding must come first, because addBatch captures the parameters currently set.
		bind(row);
		ps.addBatch();
	}

	/** 绑定一行参数 */
	protected abstract void bind(Object[] row) throws SQLException;
}
