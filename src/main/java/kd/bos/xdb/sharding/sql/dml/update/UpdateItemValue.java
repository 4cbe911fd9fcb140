/*
 * Immutable result of UpdateItemRefVisitor for one SET value. The package-private constructor
 * means only code in this package builds it.
 */
package kd.bos.xdb.sharding.sql.dml.update;

/**
 * UPDATE SET col = expr 的值部分：SQL 文本、占用的 ? 个数与绑定值
 */
public final class UpdateItemValue {

	/**
	 * SINGLE：值为单个 ?；MULTI：表达式含多个（或一个非独立的）?，参数为 Object[]；
	 * NONE：不含 ?（常量或表达式），参数为常量值或 null。
	 */
	public enum ValueType {
		SINGLE, MULTI, NONE
	}

	private final String expr;
	private final ValueType valueType;
	private final Object param;
	/**
	 * True only for a lone ?, which is exactly the SINGLE case built by UpdateItemRefVisitor.
	 */
	private final boolean onlyVarRef;
	/**
	 * Number of ? consumed: 1 for SINGLE, the list size for MULTI, 0 for NONE.
	 */
	private final int varRefCount;

	UpdateItemValue(String expr, ValueType valueType, Object param, boolean onlyVarRef, int varRefCount) {
		this.expr = expr;
		this.valueType = valueType;
		this.param = param;
		this.onlyVarRef = onlyVarRef;
		this.varRefCount = varRefCount;
	}

	public String getExpr() {
		return expr;
	}

	public ValueType getValueType() {
		return valueType;
	}

	public Object getParam() {
		return param;
	}

	public boolean isOnlyVarRef() {
		return onlyVarRef;
	}

	public int getVarRefCount() {
		return varRefCount;
	}
}
