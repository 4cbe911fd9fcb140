/*
 * Given a root condition and a ParamsGroup, returns the keys that really constrain chosen fields
 * of one table. The root and the WHERE of every nested query block become separate roots. Each
 * field's keys are filtered to those owned by this table source and not freed by an outer join.
 * effective then walks each root with the AND/OR rules to pick the surviving keys. Keys are
 * matched to tree nodes by identity, so the nodes must be the same objects ParamsGroup recorded.
 */
package kd.bos.xdb.sharding.sql.condition;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExprGroup;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.sql.visitor.XDBASTVisitorAdapter;

/**
 * 找出条件中真正限定某表某些字段取值的参数：AND 中任一项限定即限定；OR 须每个分支都以等值限定同一字段；
 * NOT 之下不限定。子查询的 WHERE 独立分析（它只限定子查询自己的表）。
 */
public class EffectiveConditionTester {

	private final SQLExpr conditionExpr;

	public EffectiveConditionTester(SQLExpr conditionExpr) {
		this.conditionExpr = conditionExpr;
	}

	public List<ParamsGroup.ParameterKey> testEffectiveParameters(ParamsGroup pg, TableInfo table, String... fields) {
		List<ParamsGroup.ParameterKey> ret = new ArrayList<>(4);
		List<SQLExpr> roots = new ArrayList<>(2);
		roots.add(conditionExpr);
		// From the outer root a subquery is a leaf with no key, so a subquery's conditions are
		// reached only through these extra roots.
		conditionExpr.accept(new XDBASTVisitorAdapter() {
			@Override
			public boolean visit(SQLSelectQueryBlock x) {
				if (x.getWhere() != null) {
					roots.add(x.getWhere());
				}
				return true;
			}
		});
		for (String field : fields) {
			String f = field.toLowerCase();
			// Identity map, because distinct condition nodes may be equal by value; each node maps
			// to the key built from it.
			Map<SQLExpr, ParamsGroup.ParameterKey> keyMap = new IdentityHashMap<>();
			for (ParamsGroup.ParameterKey key : pg.getKeys(f)) {
				// Owner must be this exact table source, the key must have a filter type, and an
				// outer join ON must not leave this side unrestricted.
				if (key.getFilterType() != null && key.getOwner() == table.getSQLTableSource() && restricts(key)) {
					keyMap.put(key.getConditionExpr(), key);
				}
			}
			if (keyMap.isEmpty()) {
				continue;
			}
			for (SQLExpr root : roots) {
				List<ParamsGroup.ParameterKey> keys = effective(root, keyMap);
				if (keys != null) {
					for (ParamsGroup.ParameterKey key : keys) {
						// ParameterKey does not override equals, so this is an identity check that
						// keeps a key found through several roots from being listed twice.
						if (!ret.contains(key)) {
							ret.add(key);
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * 外连接 ON 中的条件只限定被连接的一侧：LEFT JOIN 限定右侧，RIGHT JOIN 限定左侧，FULL JOIN 都不限定。
	 */
	private static boolean restricts(ParamsGroup.ParameterKey key) {
		// Climbs from the condition toward the nearest query block; the first join met decides,
		// and none met means the key restricts.
		for (SQLObject p = key.getConditionExpr().getParent(); p != null && !(p instanceof SQLSelectQueryBlock); p = p.getParent()) {
			if (p instanceof SQLJoinTableSource) {
				SQLJoinTableSource join = (SQLJoinTableSource) p;
				switch (join.getJoinType()) {
				case LEFT_OUTER_JOIN:
					// In a LEFT JOIN b ON b.x = ?, a key owned by b restricts, while a key owned
					// by a does not.
					return contains(join.getRight(), key.getOwner());
				case RIGHT_OUTER_JOIN:
					return contains(join.getLeft(), key.getOwner());
				case FULL_OUTER_JOIN:
					return false;
				default:
					return true;
				}
			}
		}
		return true;
	}

	private static boolean contains(SQLObject side, SQLObject owner) {
		// True when owner lies inside side, found by walking owner's parent chain.
		for (SQLObject o = owner; o != null; o = o.getParent()) {
			if (o == side) {
				return true;
			}
		}
		return false;
	}

	private static List<ParamsGroup.ParameterKey> effective(SQLExpr expr, Map<SQLExpr, ParamsGroup.ParameterKey> keyMap) {
		List<SQLExpr> items;
		boolean and;
		if (expr instanceof SQLBinaryOpExpr && (((SQLBinaryOpExpr) expr).getOperator() == SQLBinaryOperator.BooleanAnd
				|| ((SQLBinaryOpExpr) expr).getOperator() == SQLBinaryOperator.BooleanOr)) {
			SQLBinaryOpExpr be = (SQLBinaryOpExpr) expr;
			and = be.getOperator() == SQLBinaryOperator.BooleanAnd;
			items = new ArrayList<>(2);
			items.add(be.getLeft());
			items.add(be.getRight());
		} else if (expr instanceof SQLBinaryOpExprGroup) {
			and = ((SQLBinaryOpExprGroup) expr).getOperator() == SQLBinaryOperator.BooleanAnd;
			items = ((SQLBinaryOpExprGroup) expr).getItems();
		} else {
			// A leaf counts only if it is one of the keys collected for this field.
			ParamsGroup.ParameterKey key = keyMap.get(expr);
			if (key == null) {
				return null;
			}
			List<ParamsGroup.ParameterKey> one = new ArrayList<>(1);
			one.add(key);
			return one;
		}
		List<ParamsGroup.ParameterKey> ret = null;
		for (SQLExpr item : items) {
			List<ParamsGroup.ParameterKey> keys = effective(item, keyMap);
			if (keys == null) {
				// One OR branch without keys makes the whole OR unconstrained; under AND the item
				// is just skipped.
				if (!and) {
					return null;
				}
				continue;
			}
			if (!and) {
				// f = ? OR f = ? yields both keys; f = ? OR f > ? yields null.
				for (ParamsGroup.ParameterKey key : keys) {
					// OR 的分支值取并集，只接受等值（合并 IN 时按交集处理，不能混入）
					if (key.getFilterType() != FilterType.eq) {
						return null;
					}
				}
			}
			if (ret == null) {
				ret = new ArrayList<>(keys.size() + 2);
			}
			ret.addAll(keys);
		}
		// Null when no item gave keys, such as an AND of unrelated conditions only.
		return ret;
	}
}
