/*
 * Comparison kinds, each carrying its SQL operator text; word operators are padded with spaces so
 * the text can go straight between two operands.
 */
package kd.bos.xdb.sharding.sql;

/**
 * 条件的比较类型。常量名用于提示(hint)的序列化，不可改名。
 */
public enum FilterType {
	eq("="), not_eq("!="), gt(">"), ge(">="), lt("<"), le("<="),
	between_and(" between "), not_between_and(" not between "),
	in_range(" in "), not_in_range(" not in "),
	like(" like "), not_like(" not like ");

	private final String cp;

	FilterType(String cp) {
		this.cp = cp;
	}

	/**
	 * SQL比较符文本，如 "=", " like "
	 */
	public String getCP() {
		return cp;
	}
}
