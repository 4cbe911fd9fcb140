/*
 * Snapshots JDBC result set metadata into plain per-column records so it outlives the source
 * result set, and serves the ResultSetMetaData interface from those records. The public
 * constructor reads every column once, eagerly; visible derives a view limited to the leading
 * columns, which is how appended merge columns are kept out of what callers see. RowResultSet
 * resolves column labels through indexOf and bounds column numbers by getColumnCount.
 */
package kd.bos.xdb.merge.resultset;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

/**
 * 结果集列信息的副本，源结果集关闭后仍可用；可只公开前若干列(隐藏合并用的追加列)。
 * 只复制不需再访问数据库的信息；合并结果的列不属于某张表，表名等为空，可空性未知，只读。
 */
public class ColumnMeta implements ResultSetMetaData {
	private final Col[] cols;

	private static class Col {
		String label, name, typeName, className;
		int type, precision, scale, displaySize;
		boolean caseSensitive, searchable, currency, signed;
	}

	private ColumnMeta(Col[] cols) {
		this.cols = cols;
	}

	public ColumnMeta(ResultSetMetaData md) throws SQLException {
		// Null metadata gives a zero-column snapshot instead of failing, because md is only
		// dereferenced inside the loop.
		this(new Col[md == null ? 0 : md.getColumnCount()]);
		for (int i = 1; i <= cols.length; i++) {
			// JDBC columns are 1-based while the array is 0-based, hence the i - 1 here and in
			// every getter.
			Col c = cols[i - 1] = new Col();
			c.label = md.getColumnLabel(i);
			c.name = md.getColumnName(i);
			c.type = md.getColumnType(i);
			c.typeName = md.getColumnTypeName(i);
			c.className = md.getColumnClassName(i);
			c.precision = md.getPrecision(i);
			c.scale = md.getScale(i);
			c.displaySize = md.getColumnDisplaySize(i);
			c.caseSensitive = md.isCaseSensitive(i);
			c.searchable = md.isSearchable(i);
			c.currency = md.isCurrency(i);
			c.signed = md.isSigned(i);
		}
	}

	/**
	 * 只含前 count 列的列信息。
	 */
	public ColumnMeta visible(int count) {
		// Arrays.copyOf copies only references, so the view shares Col records with this instance;
		// a negative count clamps to 0, and a count at or above the size returns this instance,
		// e.g. visible(5) on 3 columns returns the same object.
		return count >= cols.length ? this : new ColumnMeta(Arrays.copyOf(cols, Math.max(count, 0)));
	}

	/**
	 * 按列标签(其次列名)不分大小写查找，返回1起的序号，找不到返回0。
	 */
	public int indexOf(String label) {
		for (int i = 0; i < cols.length; i++) {
			// Every label is checked before any name, so a label match in column 3 beats a name
			// match in column 1.
			if (label.equalsIgnoreCase(cols[i].label)) return i + 1;
		}
		for (int i = 0; i < cols.length; i++) {
			if (label.equalsIgnoreCase(cols[i].name)) return i + 1;
		}
		return 0;
	}

	/**
	 * Getters index the array directly; a column number outside 1..getColumnCount() surfaces as
	 * ArrayIndexOutOfBoundsException, not SQLException.
	 */
	public int getColumnCount() { return cols.length; }
	public boolean isAutoIncrement(int i) { return false; }
	public boolean isCaseSensitive(int i) { return cols[i - 1].caseSensitive; }
	public boolean isSearchable(int i) { return cols[i - 1].searchable; }
	public boolean isCurrency(int i) { return cols[i - 1].currency; }
	/**
	 * Nullability and auto-increment are not copied, so they report unknown and false regardless
	 * of the source.
	 */
	public int isNullable(int i) { return columnNullableUnknown; }
	public boolean isSigned(int i) { return cols[i - 1].signed; }
	public int getColumnDisplaySize(int i) { return cols[i - 1].displaySize; }
	public String getColumnLabel(int i) { return cols[i - 1].label; }
	public String getColumnName(int i) { return cols[i - 1].name; }
	public String getSchemaName(int i) { return ""; }
	public int getPrecision(int i) { return cols[i - 1].precision; }
	public int getScale(int i) { return cols[i - 1].scale; }
	public String getTableName(int i) { return ""; }
	public String getCatalogName(int i) { return ""; }
	public int getColumnType(int i) { return cols[i - 1].type; }
	public String getColumnTypeName(int i) { return cols[i - 1].typeName; }
	public boolean isReadOnly(int i) { return true; }
	public boolean isWritable(int i) { return false; }
	public boolean isDefinitelyWritable(int i) { return false; }
	public String getColumnClassName(int i) { return cols[i - 1].className; }

	@SuppressWarnings("unchecked")
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Only unwraps to types this object already is; there is no underlying driver object to
		// expose.
		if (iface.isInstance(this)) return (T) this;
		throw new SQLFeatureNotSupportedException();
	}

	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}
}
