/*
 * Pairs a sharding field name, stored in lowercase, with the value that picked a table.
 */
package kd.bos.xdb.sharding;

/**
 * 决定分表的一个分片字段值(字段名小写)。
 */
public class ShardingFieldValue {
	private final String field;
	private final Object value;

	public ShardingFieldValue(String field, Object value) {
		// Lowercasing makes names match however the caller spelled them; a null field throws
		// NullPointerException.
		this.field = field.toLowerCase();
		this.value = value;
	}

	public String getField() {
		return field;
	}

	@Override
	public String toString() {
		// Example: field fid with value 100 prints as fid=100.
		return field + '=' + value;
	}
}
