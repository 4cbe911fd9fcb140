/*
 * Implements a forward-only, read-only JDBC ResultSet over rows held as Object arrays, leaving
 * subclasses to supply rows through nextRow and release resources through doClose. next pulls one
 * row into the current-row field and counts it; every getter goes through get, which checks for a
 * current row and a column number within the metadata, records wasNull and returns the raw value
 * for the typed getters to convert. Label-based getters resolve the column through findColumn and
 * ColumnMeta.indexOf, then call the index-based form.
 */
package kd.bos.xdb.merge.resultset;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.Map;

import kd.bos.bundle.BosRes;

/**
 * 只进只读的行结果集：行是 Object[]，取值方法按值的类型转换；其余 JDBC 方法不支持。
 * 子类提供 nextRow()(无更多行返回 null)和 doClose()。
 */
public abstract class RowResultSet implements ResultSet {
	/**
	 * Also returned by getMetaData; its column count bounds valid column numbers, so a visible()
	 * view hides trailing row slots from every getter.
	 */
	protected final ColumnMeta meta;
	/**
	 * Null before the first next, after the last row and after close; get refuses to read while it
	 * is null.
	 */
	private Object[] row;
	/**
	 * Counts delivered rows; getRow reports it only while a row is current.
	 */
	private int rowNum;
	private boolean wasNull;
	private boolean closed;

	protected RowResultSet(ColumnMeta meta) {
		this.meta = meta;
	}

	protected abstract Object[] nextRow() throws SQLException;

	protected abstract void doClose() throws SQLException;

	private Object get(int i) throws SQLException {
		if (row == null) {
			// Raised when next has not yet returned true, rows are exhausted, or close has run.
			throw new SQLException(BosRes.get("bos-xdb", "RowResultSet_1", "结果集已关闭或没有当前行"));
		}
		// Checked against the metadata count rather than row.length, so slots beyond the visible
		// columns cannot be read.
		if (i < 1 || i > meta.getColumnCount()) {
			throw new SQLException(BosRes.get("bos-xdb", "RowResultSet_2", "列序号越界: {0}", i));
		}
		Object v = row[i - 1];
		// Every read through get updates wasNull, including internal reads such as getDate falling
		// back to getTimestamp.
		wasNull = v == null;
		return v;
	}

	/**
	 * 读源结果集当前行的前 count 列。
	 */
	public static Object[] readRow(ResultSet rs, int count) throws SQLException {
		// Reads columns 1 to count of the current row of rs without conversion, so driver-specific
		// types are kept and converted later by the getters.
		Object[] r = new Object[count];
		for (int i = 0; i < count; i++) {
			r[i] = rs.getObject(i + 1);
		}
		return r;
	}

	private static SQLException unsupported() {
		return new SQLFeatureNotSupportedException();
	}

	@SuppressWarnings("unchecked")
	private <T> T convert(int i, Class<T> type) throws SQLException {
		Object v = get(i);
		// A null or an already-matching value is returned as is, so the type switch only runs for
		// values that need conversion.
		if (v == null || type.isInstance(v)) {
			return (T) v;
		}
		Object r;
		// Each branch reuses the matching getter, so conversions follow the same rules, e.g.
		// Integer.class on the string "12" goes through getLong and yields 12; the java.time
		// targets go through the java.sql getters, and a target not listed throws
		// SQLFeatureNotSupportedException.
		if (type == String.class) r = getString(i);
		else if (type == Integer.class) r = getInt(i);
		else if (type == Long.class) r = getLong(i);
		else if (type == Short.class) r = getShort(i);
		else if (type == Byte.class) r = getByte(i);
		else if (type == Double.class) r = getDouble(i);
		else if (type == Float.class) r = getFloat(i);
		else if (type == Boolean.class) r = getBoolean(i);
		else if (type == BigDecimal.class) r = getBigDecimal(i);
		else if (type == byte[].class) r = getBytes(i);
		else if (type == Date.class) r = getDate(i);
		else if (type == Time.class) r = getTime(i);
		else if (type == Timestamp.class) r = getTimestamp(i);
		else if (type == LocalDate.class) r = getDate(i).toLocalDate();
		else if (type == LocalDateTime.class) r = getTimestamp(i).toLocalDateTime();
		else if (type == LocalTime.class) r = getTime(i).toLocalTime();
		else throw unsupported();
		return (T) r;
	}

	@SuppressWarnings("unchecked")
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) return (T) this;
		throw unsupported();
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	public boolean next() throws SQLException {
		// Once closed, next never calls nextRow again and simply reports no row.
		row = closed ? null : nextRow();
		if (row != null) {
			// rowNum is not reset when rows run out; getRow hides it because row is then null.
			rowNum++;
		}
		return row != null;
	}

	public void close() throws SQLException {
		if (!closed) {
			// closed is set before doClose runs, so a second close does nothing even if the first
			// doClose threw.
			closed = true;
			row = null;
			doClose();
		}
	}

	public boolean wasNull() throws SQLException {
		return wasNull;
	}

	public String getString(int i) throws SQLException {
		Object v = get(i);
		// BigDecimal uses toPlainString so a value like 1E+3 reads as "1000"; bytes decode as
		// UTF-8; a Clob is read whole, with its length cast to int.
		return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString()
				: v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8)
				: v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length())
				: v == null ? null
				: v.toString();
	}

	public boolean getBoolean(int i) throws SQLException {
		Object v = get(i);
		// Numbers are true when nonzero, so 0.5 is true; strings are true only for "1" or "true"
		// in any case after trimming, so "yes" is false; null is false.
		return v instanceof Boolean ? (Boolean) v
				: v instanceof Number ? ((Number) v).doubleValue() != 0
				: v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
	}

	public byte getByte(int i) throws SQLException {
		// Narrowing casts from getLong keep the low bits, e.g. 300 becomes 44 as a byte; any
		// fraction was already dropped by longValue.
		return (byte) getLong(i);
	}

	public short getShort(int i) throws SQLException {
		return (short) getLong(i);
	}

	public int getInt(int i) throws SQLException {
		return (int) getLong(i);
	}

	public long getLong(int i) throws SQLException {
		Object v = get(i);
		// Strings go through BigDecimal, so "12.9" gives 12 and a non-numeric string throws
		// NumberFormatException; null gives 0 with wasNull set.
		return v instanceof Number ? ((Number) v).longValue()
				: v instanceof Boolean ? ((Boolean) v ? 1 : 0)
				: v == null ? 0
				: new BigDecimal(v.toString().trim()).longValue();
	}

	public float getFloat(int i) throws SQLException {
		return (float) getDouble(i);
	}

	public double getDouble(int i) throws SQLException {
		Object v = get(i);
		// Booleans map to 1 or 0, strings use Double.parseDouble after trimming, and null gives 0.
		return v instanceof Number ? ((Number) v).doubleValue()
				: v instanceof Boolean ? ((Boolean) v ? 1 : 0)
				: v == null ? 0
				: Double.parseDouble(v.toString().trim());
	}

	public BigDecimal getBigDecimal(int i, int scale) throws SQLException {
		BigDecimal v = getBigDecimal(i);
		// Uses HALF_UP rounding, e.g. 2.345 at scale 2 gives 2.35; a larger scale pads with zeros.
		return v == null ? null : v.setScale(scale, RoundingMode.HALF_UP);
	}

	public byte[] getBytes(int i) throws SQLException {
		Object v = get(i);
		// A Blob is read whole from position 1; other non-null values are converted through
		// getString and encoded as UTF-8, so a number becomes the bytes of its text.
		return v instanceof byte[] ? (byte[]) v
				: v instanceof Blob ? ((Blob) v).getBytes(1, (int) ((Blob) v).length())
				: v == null ? null
				: getString(i).getBytes(StandardCharsets.UTF_8);
	}

	public Date getDate(int i) throws SQLException {
		Object v = get(i);
		// java.sql.Date is checked before java.util.Date because it is also one; a Timestamp
		// becomes a Date with the same milliseconds, time part included; other values such as
		// strings go through getTimestamp, so they must be in Timestamp.valueOf form with both
		// date and time.
		return v instanceof Date ? (Date) v
				: v instanceof java.util.Date ? new Date(((java.util.Date) v).getTime())
				: v instanceof LocalDate ? Date.valueOf((LocalDate) v)
				: v instanceof LocalDateTime ? Date.valueOf(((LocalDateTime) v).toLocalDate())
				: v == null ? null
				: new Date(getTimestamp(i).getTime());
	}

	public Time getTime(int i) throws SQLException {
		Object v = get(i);
		// Strings must be in Time.valueOf's hh:mm:ss form; LocalDateTime and other values go
		// through getTimestamp and keep its milliseconds.
		return v instanceof Time ? (Time) v
				: v instanceof java.util.Date ? new Time(((java.util.Date) v).getTime())
				: v instanceof LocalTime ? Time.valueOf((LocalTime) v)
				: v instanceof String ? Time.valueOf(((String) v).trim())
				: v == null ? null
				: new Time(getTimestamp(i).getTime());
	}

	public Timestamp getTimestamp(int i) throws SQLException {
		Object v = get(i);
		// OffsetDateTime converts through its instant, keeping the absolute moment, while
		// LocalDateTime and LocalDate are read in the JVM default time zone by Timestamp.valueOf;
		// any other type falls back to its text, which must be in Timestamp.valueOf form or
		// IllegalArgumentException propagates.
		return v instanceof Timestamp ? (Timestamp) v
				: v instanceof java.util.Date ? new Timestamp(((java.util.Date) v).getTime())
				: v instanceof LocalDateTime ? Timestamp.valueOf((LocalDateTime) v)
				: v instanceof LocalDate ? Timestamp.valueOf(((LocalDate) v).atStartOfDay())
				: v instanceof OffsetDateTime ? Timestamp.from(((OffsetDateTime) v).toInstant())
				: v == null ? null
				: Timestamp.valueOf(v.toString().trim());
	}

	public InputStream getAsciiStream(int i) throws SQLException {
		String v = getString(i);
		// Characters outside ASCII are replaced by '?' by the US_ASCII encoding.
		return v == null ? null : new ByteArrayInputStream(v.getBytes(StandardCharsets.US_ASCII));
	}

	public InputStream getUnicodeStream(int i) throws SQLException {
		throw unsupported();
	}

	public InputStream getBinaryStream(int i) throws SQLException {
		byte[] v = getBytes(i);
		return v == null ? null : new ByteArrayInputStream(v);
	}

	public String getString(String l) throws SQLException {
		// Label overloads resolve the column once through findColumn, then apply the same
		// conversion as the index form.
		return getString(findColumn(l));
	}

	public boolean getBoolean(String l) throws SQLException {
		return getBoolean(findColumn(l));
	}

	public byte getByte(String l) throws SQLException {
		return getByte(findColumn(l));
	}

	public short getShort(String l) throws SQLException {
		return getShort(findColumn(l));
	}

	public int getInt(String l) throws SQLException {
		return getInt(findColumn(l));
	}

	public long getLong(String l) throws SQLException {
		return getLong(findColumn(l));
	}

	public float getFloat(String l) throws SQLException {
		return getFloat(findColumn(l));
	}

	public double getDouble(String l) throws SQLException {
		return getDouble(findColumn(l));
	}

	public BigDecimal getBigDecimal(String l, int scale) throws SQLException {
		return getBigDecimal(findColumn(l), scale);
	}

	public byte[] getBytes(String l) throws SQLException {
		return getBytes(findColumn(l));
	}

	public Date getDate(String l) throws SQLException {
		return getDate(findColumn(l));
	}

	public Time getTime(String l) throws SQLException {
		return getTime(findColumn(l));
	}

	public Timestamp getTimestamp(String l) throws SQLException {
		return getTimestamp(findColumn(l));
	}

	public InputStream getAsciiStream(String l) throws SQLException {
		return getAsciiStream(findColumn(l));
	}

	public InputStream getUnicodeStream(String l) throws SQLException {
		throw unsupported();
	}

	public InputStream getBinaryStream(String l) throws SQLException {
		return getBinaryStream(findColumn(l));
	}

	public SQLWarning getWarnings() throws SQLException {
		// No warnings are ever collected, so this stays null and clearWarnings has nothing to
		// clear.
		return null;
	}

	public void clearWarnings() throws SQLException {
	}

	public String getCursorName() throws SQLException {
		throw unsupported();
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		// Returns the possibly narrowed view, so callers see only the visible columns.
		return meta;
	}

	public Object getObject(int i) throws SQLException {
		return get(i);
	}

	public Object getObject(String l) throws SQLException {
		return getObject(findColumn(l));
	}

	public int findColumn(String l) throws SQLException {
		// indexOf returns 0 for a missing label, so anything below 1 means not found.
		int i = meta.indexOf(l);
		if (i < 1) {
			throw new SQLException("Column not found: " + l);
		}
		return i;
	}

	public Reader getCharacterStream(int i) throws SQLException {
		String v = getString(i);
		return v == null ? null : new StringReader(v);
	}

	public Reader getCharacterStream(String l) throws SQLException {
		return getCharacterStream(findColumn(l));
	}

	public BigDecimal getBigDecimal(int i) throws SQLException {
		Object v = get(i);
		// Integral boxed types go through valueOf(long) for an exact value; Double, Float and
		// other Number types fall to the text branch, so 0.1d becomes 0.1 rather than its binary
		// expansion.
		return v instanceof BigDecimal ? (BigDecimal) v
				: v instanceof BigInteger ? new BigDecimal((BigInteger) v)
				: v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte
						? BigDecimal.valueOf(((Number) v).longValue())
				: v instanceof Boolean ? ((Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO)
				: v == null ? null
				: new BigDecimal(v.toString().trim());
	}

	public BigDecimal getBigDecimal(String l) throws SQLException {
		return getBigDecimal(findColumn(l));
	}

	/**
	 * Position queries and scrolling throw because only the current row is kept.
	 */
	public boolean isBeforeFirst() throws SQLException {
		throw unsupported();
	}

	public boolean isAfterLast() throws SQLException {
		throw unsupported();
	}

	public boolean isFirst() throws SQLException {
		throw unsupported();
	}

	public boolean isLast() throws SQLException {
		throw unsupported();
	}

	public void beforeFirst() throws SQLException {
		throw unsupported();
	}

	public void afterLast() throws SQLException {
		throw unsupported();
	}

	public boolean first() throws SQLException {
		throw unsupported();
	}

	public boolean last() throws SQLException {
		throw unsupported();
	}

	public int getRow() throws SQLException {
		// 0 when there is no current row, which is the JDBC value for before-first and after-last.
		return row == null ? 0 : rowNum;
	}

	public boolean absolute(int i) throws SQLException {
		throw unsupported();
	}

	public boolean relative(int i) throws SQLException {
		throw unsupported();
	}

	public boolean previous() throws SQLException {
		throw unsupported();
	}

	public void setFetchDirection(int d) throws SQLException {
		// Only FETCH_FORWARD is accepted; fetch size hints are ignored and reported as 0.
		if (d != FETCH_FORWARD) {
			throw unsupported();
		}
	}

	public int getFetchDirection() throws SQLException {
		return FETCH_FORWARD;
	}

	public void setFetchSize(int i) throws SQLException {
	}

	public int getFetchSize() throws SQLException {
		return 0;
	}

	public int getType() throws SQLException {
		return TYPE_FORWARD_ONLY;
	}

	public int getConcurrency() throws SQLException {
		return CONCUR_READ_ONLY;
	}

	/**
	 * Row-change queries and every update method throw, as the result set is read-only.
	 */
	public boolean rowUpdated() throws SQLException {
		throw unsupported();
	}

	public boolean rowInserted() throws SQLException {
		throw unsupported();
	}

	public boolean rowDeleted() throws SQLException {
		throw unsupported();
	}

	public void updateNull(int i) throws SQLException {
		throw unsupported();
	}

	public void updateBoolean(int i, boolean x) throws SQLException {
		throw unsupported();
	}

	public void updateByte(int i, byte x) throws SQLException {
		throw unsupported();
	}

	public void updateShort(int i, short x) throws SQLException {
		throw unsupported();
	}

	public void updateInt(int i, int x) throws SQLException {
		throw unsupported();
	}

	public void updateLong(int i, long x) throws SQLException {
		throw unsupported();
	}

	public void updateFloat(int i, float x) throws SQLException {
		throw unsupported();
	}

	public void updateDouble(int i, double x) throws SQLException {
		throw unsupported();
	}

	public void updateBigDecimal(int i, BigDecimal x) throws SQLException {
		throw unsupported();
	}

	public void updateString(int i, String x) throws SQLException {
		throw unsupported();
	}

	public void updateBytes(int i, byte[] x) throws SQLException {
		throw unsupported();
	}

	public void updateDate(int i, Date x) throws SQLException {
		throw unsupported();
	}

	public void updateTime(int i, Time x) throws SQLException {
		throw unsupported();
	}

	public void updateTimestamp(int i, Timestamp x) throws SQLException {
		throw unsupported();
	}

	public void updateAsciiStream(int i, InputStream x, int length) throws SQLException {
		throw unsupported();
	}

	public void updateBinaryStream(int i, InputStream x, int length) throws SQLException {
		throw unsupported();
	}

	public void updateCharacterStream(int i, Reader x, int length) throws SQLException {
		throw unsupported();
	}

	public void updateObject(int i, Object x, int scaleOrLength) throws SQLException {
		throw unsupported();
	}

	public void updateObject(int i, Object x) throws SQLException {
		throw unsupported();
	}

	public void updateNull(String l) throws SQLException {
		throw unsupported();
	}

	public void updateBoolean(String l, boolean x) throws SQLException {
		throw unsupported();
	}

	public void updateByte(String l, byte x) throws SQLException {
		throw unsupported();
	}

	public void updateShort(String l, short x) throws SQLException {
		throw unsupported();
	}

	public void updateInt(String l, int x) throws SQLException {
		throw unsupported();
	}

	public void updateLong(String l, long x) throws SQLException {
		throw unsupported();
	}

	public void updateFloat(String l, float x) throws SQLException {
		throw unsupported();
	}

	public void updateDouble(String l, double x) throws SQLException {
		throw unsupported();
	}

	public void updateBigDecimal(String l, BigDecimal x) throws SQLException {
		throw unsupported();
	}

	public void updateString(String l, String x) throws SQLException {
		throw unsupported();
	}

	public void updateBytes(String l, byte[] x) throws SQLException {
		throw unsupported();
	}

	public void updateDate(String l, Date x) throws SQLException {
		throw unsupported();
	}

	public void updateTime(String l, Time x) throws SQLException {
		throw unsupported();
	}

	public void updateTimestamp(String l, Timestamp x) throws SQLException {
		throw unsupported();
	}

	public void updateAsciiStream(String l, InputStream x, int length) throws SQLException {
		throw unsupported();
	}

	public void updateBinaryStream(String l, InputStream x, int length) throws SQLException {
		throw unsupported();
	}

	public void updateCharacterStream(String l, Reader x, int length) throws SQLException {
		throw unsupported();
	}

	public void updateObject(String l, Object x, int scaleOrLength) throws SQLException {
		throw unsupported();
	}

	public void updateObject(String l, Object x) throws SQLException {
		throw unsupported();
	}

	public void insertRow() throws SQLException {
		throw unsupported();
	}

	public void updateRow() throws SQLException {
		throw unsupported();
	}

	public void deleteRow() throws SQLException {
		throw unsupported();
	}

	public void refreshRow() throws SQLException {
		throw unsupported();
	}

	public void cancelRowUpdates() throws SQLException {
		throw unsupported();
	}

	public void moveToInsertRow() throws SQLException {
		throw unsupported();
	}

	public void moveToCurrentRow() throws SQLException {
		throw unsupported();
	}

	public Statement getStatement() throws SQLException {
		// No Statement is tied to this result set, so null is returned.
		return null;
	}

	public Object getObject(int i, Map<String, Class<?>> map) throws SQLException {
		// Type-map lookups throw; getObject(i, Class) is the typed alternative.
		throw unsupported();
	}

	public Ref getRef(int i) throws SQLException {
		throw unsupported();
	}

	public Blob getBlob(int i) throws SQLException {
		Object v = get(i);
		// Blob, Clob and Array are returned only when the stored value already has that type; no
		// conversion from bytes or strings is attempted.
		if (v == null || v instanceof Blob) {
			return (Blob) v;
		}
		throw unsupported();
	}

	public Clob getClob(int i) throws SQLException {
		Object v = get(i);
		if (v == null || v instanceof Clob) {
			return (Clob) v;
		}
		throw unsupported();
	}

	public Array getArray(int i) throws SQLException {
		Object v = get(i);
		if (v == null || v instanceof Array) {
			return (Array) v;
		}
		throw unsupported();
	}

	public Object getObject(String l, Map<String, Class<?>> map) throws SQLException {
		throw unsupported();
	}

	public Ref getRef(String l) throws SQLException {
		throw unsupported();
	}

	public Blob getBlob(String l) throws SQLException {
		return getBlob(findColumn(l));
	}

	public Clob getClob(String l) throws SQLException {
		return getClob(findColumn(l));
	}

	public Array getArray(String l) throws SQLException {
		return getArray(findColumn(l));
	}

	public Date getDate(int i, Calendar cal) throws SQLException {
		// Calendar-based variants throw rather than ignoring the calendar.
		throw unsupported();
	}

	public Date getDate(String l, Calendar cal) throws SQLException {
		throw unsupported();
	}

	public Time getTime(int i, Calendar cal) throws SQLException {
		throw unsupported();
	}

	public Time getTime(String l, Calendar cal) throws SQLException {
		throw unsupported();
	}

	public Timestamp getTimestamp(int i, Calendar cal) throws SQLException {
		throw unsupported();
	}

	public Timestamp getTimestamp(String l, Calendar cal) throws SQLException {
		throw unsupported();
	}

	public URL getURL(int i) throws SQLException {
		throw unsupported();
	}

	public URL getURL(String l) throws SQLException {
		throw unsupported();
	}

	public void updateRef(int i, Ref x) throws SQLException {
		throw unsupported();
	}

	public void updateRef(String l, Ref x) throws SQLException {
		throw unsupported();
	}

	public void updateBlob(int i, Blob x) throws SQLException {
		throw unsupported();
	}

	public void updateBlob(String l, Blob x) throws SQLException {
		throw unsupported();
	}

	public void updateClob(int i, Clob x) throws SQLException {
		throw unsupported();
	}

	public void updateClob(String l, Clob x) throws SQLException {
		throw unsupported();
	}

	public void updateArray(int i, Array x) throws SQLException {
		throw unsupported();
	}

	public void updateArray(String l, Array x) throws SQLException {
		throw unsupported();
	}

	public RowId getRowId(int i) throws SQLException {
		throw unsupported();
	}

	public RowId getRowId(String l) throws SQLException {
		throw unsupported();
	}

	public void updateRowId(int i, RowId x) throws SQLException {
		throw unsupported();
	}

	public void updateRowId(String l, RowId x) throws SQLException {
		throw unsupported();
	}

	public int getHoldability() throws SQLException {
		// A fixed value; no commit behaviour is tracked.
		return CLOSE_CURSORS_AT_COMMIT;
	}

	public boolean isClosed() throws SQLException {
		// Reflects close only; running out of rows does not mark the result set closed.
		return closed;
	}

	public void updateNString(int i, String x) throws SQLException {
		throw unsupported();
	}

	public void updateNString(String l, String x) throws SQLException {
		throw unsupported();
	}

	public void updateNClob(int i, NClob x) throws SQLException {
		throw unsupported();
	}

	public void updateNClob(String l, NClob x) throws SQLException {
		throw unsupported();
	}

	public NClob getNClob(int i) throws SQLException {
		// NClob and SQLXML throw even when the stored value has that type.
		throw unsupported();
	}

	public NClob getNClob(String l) throws SQLException {
		throw unsupported();
	}

	public SQLXML getSQLXML(int i) throws SQLException {
		throw unsupported();
	}

	public SQLXML getSQLXML(String l) throws SQLException {
		throw unsupported();
	}

	public void updateSQLXML(int i, SQLXML x) throws SQLException {
		throw unsupported();
	}

	public void updateSQLXML(String l, SQLXML x) throws SQLException {
		throw unsupported();
	}

	public String getNString(int i) throws SQLException {
		// National-character variants reuse the plain string and reader getters.
		return getString(i);
	}

	public String getNString(String l) throws SQLException {
		return getNString(findColumn(l));
	}

	public Reader getNCharacterStream(int i) throws SQLException {
		return getCharacterStream(i);
	}

	public Reader getNCharacterStream(String l) throws SQLException {
		return getNCharacterStream(findColumn(l));
	}

	public void updateNCharacterStream(int i, Reader x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateNCharacterStream(String l, Reader x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateAsciiStream(int i, InputStream x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateBinaryStream(int i, InputStream x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateCharacterStream(int i, Reader x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateAsciiStream(String l, InputStream x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateBinaryStream(String l, InputStream x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateCharacterStream(String l, Reader x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateBlob(int i, InputStream x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateBlob(String l, InputStream x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateClob(int i, Reader x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateClob(String l, Reader x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateNClob(int i, Reader x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateNClob(String l, Reader x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateNCharacterStream(int i, Reader x) throws SQLException {
		throw unsupported();
	}

	public void updateNCharacterStream(String l, Reader x) throws SQLException {
		throw unsupported();
	}

	public void updateAsciiStream(int i, InputStream x) throws SQLException {
		throw unsupported();
	}

	public void updateBinaryStream(int i, InputStream x) throws SQLException {
		throw unsupported();
	}

	public void updateCharacterStream(int i, Reader x) throws SQLException {
		throw unsupported();
	}

	public void updateAsciiStream(String l, InputStream x) throws SQLException {
		throw unsupported();
	}

	public void updateBinaryStream(String l, InputStream x) throws SQLException {
		throw unsupported();
	}

	public void updateCharacterStream(String l, Reader x) throws SQLException {
		throw unsupported();
	}

	public void updateBlob(int i, InputStream x) throws SQLException {
		throw unsupported();
	}

	public void updateBlob(String l, InputStream x) throws SQLException {
		throw unsupported();
	}

	public void updateClob(int i, Reader x) throws SQLException {
		throw unsupported();
	}

	public void updateClob(String l, Reader x) throws SQLException {
		throw unsupported();
	}

	public void updateNClob(int i, Reader x) throws SQLException {
		throw unsupported();
	}

	public void updateNClob(String l, Reader x) throws SQLException {
		throw unsupported();
	}

	public <T> T getObject(int i, Class<T> type) throws SQLException {
		// Delegates to convert, so a null value returns null for every requested type.
		return convert(i, type);
	}

	public <T> T getObject(String l, Class<T> type) throws SQLException {
		return getObject(findColumn(l), type);
	}
}
