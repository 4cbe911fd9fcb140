/*
 * Immutable pair of table and field names, both lowercased, plus the field's type.
 */
package kd.bos.xdb.sharding.config;

/**
 * 表的一个分片字段定义(表名、字段名小写)。
 */
public class FieldDefine {
	private final String table;
	private final String field;
	private final FieldType type;

	public FieldDefine(String table, String field, FieldType type) {
		// A null table or field throws NullPointerException here.
		this.table = table.toLowerCase();
		this.field = field.toLowerCase();
		this.type = type;
	}

	public String getTable() {
		return table;
	}

	public String getField() {
		return field;
	}

	public FieldType getType() {
		return type;
	}
}
