/*
 * Immutable table and field pair, both lowercased, naming a field kept in the index table.
 */
package kd.bos.xdb.sharding.config;

/**
 * 索引表(PK索引表)中额外保存的字段，按它查询可找到分表(表名、字段名小写)。
 */
public class IndexDefine {
	private final String table;
	private final String field;

	public IndexDefine(String table, String field) {
		this.table = table.toLowerCase();
		this.field = field.toLowerCase();
	}

	public String getTable() {
		return table;
	}

	public String getField() {
		return field;
	}
}
