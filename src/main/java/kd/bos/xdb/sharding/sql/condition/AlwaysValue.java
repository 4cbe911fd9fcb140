/*
 * Classifies a list of conditions as provably true, provably false or undecided by checking
 * equality tests between literals and bound parameters. The method of judges each expression and
 * combines the results. The package-level testAlways builds an Evalor from the expression and runs
 * it in two passes, one proving true and one proving false. Each comparison is resolved by the
 * private testAlways overload, which reads operand values through getExprValue. The
 * varRefValueProvider maps a parameter index to its bound value.
 */
package kd.bos.xdb.sharding.sql.condition;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLTextLiteralExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import kd.bos.xdb.sharding.sql.condition.eval.Evalor;
import kd.bos.xdb.sharding.sql.condition.eval.PrimaryExecutor;
import kd.bos.xdb.sharding.sql.condition.eval.SQLExprEvalorGenner;

public enum AlwaysValue {

    /**
     * always_none means the shown values cannot decide the outcome.
     */
    always_true, always_false, always_none;

    public static AlwaysValue of(ConditionExprList ce, Function<Integer, Object> varRefValueProvider) {

        // With no conditions, nothing filters rows, so the result is true.
        if (ce.getExprList().isEmpty()) {
            return always_true;
        }

        // Setting the system property xdb.uncondition to true switches the analysis off for any
        // non-empty list.
        if (Boolean.getBoolean("xdb.uncondition")) {
            return always_none;
        }

        Set<AlwaysValue> retSet = new HashSet<>(16);
        // Each condition is judged on its own. A single false decides the whole list, and
        // otherwise mixed results stay undecided: {true, none} gives none and {true, false} gives
        // false.
        for (SQLExpr conditionExpr : ce.getExprList()) {
            retSet.add(testAlways(conditionExpr, varRefValueProvider));
        }

        // all conditions evaluate to the same value
        if (retSet.size() == 1) {
            return retSet.iterator().next();
        }

        // always_none & always_false
        for (AlwaysValue av : retSet) {
            if (av == always_false) {
                return always_false;
            }
        }

        // always_none & always_true
        return always_none;

    }//end of.

    /**
     * A comparison counts only when it resolves to the value being tested and its direct parent is
     * not an OR. The first pass counts comparisons that are provably true, and the second counts
     * those that are provably false. If neither pass succeeds, the condition is undecided.
     */
    static AlwaysValue testAlways(SQLExpr conditionExpr, Function<Integer, Object> varRefValueProvider) {

        SQLExprEvalorGenner conditionEval = new SQLExprEvalorGenner(conditionExpr);
        Evalor executor = conditionEval.gen();
        boolean alwaysTrue = executor.eval(new PrimaryExecutor() {
            @Override
            public boolean effective(SQLExpr expr) {
                if (expr instanceof SQLBinaryOpExpr) {
                    // The cast selects the private SQLBinaryOpExpr overload rather than
                    // re-entering this method.
                    AlwaysValue ret = AlwaysValue.testAlways((SQLBinaryOpExpr) expr, varRefValueProvider);
                    if (ret == always_true) {
                        SQLObject parent = expr.getParent();
                        if (parent instanceof SQLBinaryOpExpr && ((SQLBinaryOpExpr) parent).getOperator() == SQLBinaryOperator.BooleanOr) {
                            return false;
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        if (alwaysTrue) {
            return always_true;
        }
        boolean alwaysFalse = executor.eval(new PrimaryExecutor() {
            @Override
            public boolean effective(SQLExpr expr) {
                if (expr instanceof SQLBinaryOpExpr) {
                    AlwaysValue ret = AlwaysValue.testAlways((SQLBinaryOpExpr) expr, varRefValueProvider);
                    if (ret == always_false) {
                        SQLObject parent = expr.getParent();
                        if (parent instanceof SQLBinaryOpExpr) {
                            if (((SQLBinaryOpExpr) parent).getOperator() == SQLBinaryOperator.BooleanOr) {
                                return false;
                            }
                        }
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean antiNoEffective() {
                return true;
            }
        });
        if (alwaysFalse) {
            return always_false;
        }

        return always_none;
    }

    /**
     * Resolves only when both sides are non-null. Values match by equals or equal String.valueOf,
     * so integer 5 and text '5' match. A not-equal operator gives the opposite result; any other
     * operator (an ordering, LIKE ...) is not judged.
     */
    private static AlwaysValue testAlways(SQLBinaryOpExpr expr, Function<Integer, Object> varRefValueProvider) {

        Object left = getExprValue(expr.getLeft(), varRefValueProvider);
        if (left != null) {
            Object right = getExprValue(expr.getRight(), varRefValueProvider);
            if (right != null) {

                SQLBinaryOperator op = expr.getOperator();
                // LessThanOrGreater is the <> spelling and is treated like NotEqual. With 5 bound,
                // ? <> '5' gives always_false and ? <> '6' gives always_true.
                if (op != SQLBinaryOperator.Equality && op != SQLBinaryOperator.NotEqual
                        && op != SQLBinaryOperator.LessThanOrGreater) {
                    return always_none;
                }

                if (left.equals(right) || String.valueOf(left).equals(String.valueOf(right))) {
                    return op == SQLBinaryOperator.Equality ? always_true : always_false;
                } else {
                    return op == SQLBinaryOperator.Equality ? always_false : always_true;
                }
            }
        }
        return always_none;

    }//end of.

    /**
     * Only bound parameters, integer literals and text literals yield a value. Columns, functions,
     * other expressions and a parameter bound to null all give null, which leaves the comparison
     * undecided.
     */
    private static Object getExprValue(SQLExpr expr, Function<Integer, Object> varRefValueProvider) {
        if (expr instanceof SQLVariantRefExpr) {
            return varRefValueProvider.apply(((SQLVariantRefExpr) expr).getIndex());
        }
        if (expr instanceof SQLIntegerExpr) {
            return ((SQLIntegerExpr) expr).getNumber();
        }
        if (expr instanceof SQLTextLiteralExpr) {
            return ((SQLTextLiteralExpr) expr).getText();
        }
        return null;
    }//end of.

}
