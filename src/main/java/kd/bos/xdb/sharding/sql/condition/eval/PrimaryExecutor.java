package kd.bos.xdb.sharding.sql.condition.eval;

import com.alibaba.druid.sql.ast.SQLExpr;

/**
 * 判断单个基本条件。antiNoEffective 为 true 时按“否定”求值：AND 中任一项成立即成立，OR 须全部成立
 * （判断恒假时用）；默认 AND 须全部成立，OR 任一项成立即成立（判断恒真时用）。NOT 之下一律不成立。
 */
public interface PrimaryExecutor {

	boolean effective(SQLExpr primaryExpr);

	default boolean antiNoEffective() {
		return false;
	}
}
