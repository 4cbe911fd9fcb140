/*
 * Collects the parameters found in a statement's conditions, kept both in insertion order and
 * grouped by lowercased field. add records one ParameterKey per condition and folds the two
 * placeholders of a BETWEEN into a single key. testEffectiveParameters either delegates to an
 * installed tester or marks keys by field name alone. Strategies then read the flags through keys
 * or getKeys. The always value and a lookup of bound values by placeholder position are held here
 * for the same strategies.
 */
package kd.bos.xdb.sharding.sql;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.xdb.sharding.sql.condition.AlwaysValue;
import kd.bos.xdb.sharding.sql.condition.EffectiveParametersTester;

/**
 * 一条语句的条件参数，按字段分组（字段名小写）。
 * 策略先调用 {@link #testEffectiveParameters(String...)} 标记能决定分片的参数，再读取
 * {@link ParameterKey#isShardingEffective()} 为 true 的参数。
 */
public final class ParamsGroup {

    private final StatementType stmtType;
    private final SQLInfo sqlInfo;
    /**
     * All keys in the order they were added; keys() iterates in this order.
     */
    private final List<ParameterKey> keys = new ArrayList<>();
    /**
     * Lowercased field to its keys; LinkedHashMap keeps the order in which fields were first seen.
     */
    private final Map<String, List<ParameterKey>> fieldKeys = new LinkedHashMap<>();
    /**
     * always_none until setAlwaysValue replaces it.
     */
    private AlwaysValue alwaysValue = AlwaysValue.always_none;
    private EffectiveParametersTester effectiveParametersTester;

    public ParamsGroup(StatementType stmtType, SQLInfo sqlInfo) {
        this.stmtType = stmtType;
        this.sqlInfo = sqlInfo;
    }

    /**
     * BETWEEN 的两个 ? 只记一个参数（下界位置），上界在其后一个位置。
     */
    public ParameterKey add(String field, int paramsFromPos, Object value, int parameterPositionIndex, FilterType ft,
            SQLExpr conditionExpr, SQLObject owner) {
        if (!keys.isEmpty()) {
            ParameterKey last = keys.get(keys.size() - 1);
            // Identity check: the second call for the same BETWEEN expression returns the key the
            // first call created and adds nothing.
            if (last.conditionExpr == conditionExpr
                    && (ft == FilterType.between_and || ft == FilterType.not_between_and)) {
                return last;
            }
        }
        // Lowercased here so lookups in any case match; FId and fid share one group.
        String f = field.toLowerCase();
        ParameterKey key = new ParameterKey(f, value, parameterPositionIndex, ft, conditionExpr, owner);
        keys.add(key);
        fieldKeys.computeIfAbsent(f, k -> new ArrayList<>(2)).add(key);
        return key;
    }

    public StatementType getStatementType() {
        return stmtType;
    }

    public AlwaysValue getAlwaysValue() {
        return alwaysValue;
    }

    public void setAlwaysValue(AlwaysValue alwaysValue) {
        this.alwaysValue = alwaysValue;
    }

    /**
     * SQLVariantRefExpr 的序号（语句中第几个 ?）到绑定值
     */
    public Function<Integer, Object> asVarRefValueProvider() {
        return index -> {
            Object[] params = sqlInfo.getParams();
            // A null index, missing params or an out-of-range index yield null instead of
            // throwing; with two bound values, index 2 gives null.
            return params != null && index != null && index >= 0 && index < params.length ? params[index] : null;
        };
    }

    public void setEffectiveParametersTester(EffectiveParametersTester effectiveParametersTester) {
        this.effectiveParametersTester = effectiveParametersTester;
    }

    /**
     * 标记能决定给定分片字段的参数。未安装测试器时（条件恒真/恒假，或语句不走条件分析），
     * 字段匹配的参数即有效。
     */
    public void testEffectiveParameters(String... fields) {
        if (effectiveParametersTester != null) {
            effectiveParametersTester.testEffectiveParameters(fields);
        } else {
            // Requested fields are lowercased to match the lowercased names stored by add.
            Set<String> fs = new HashSet<>();
            for (String f : fields) {
                fs.add(f.toLowerCase());
            }
            for (ParameterKey key : keys) {
                // Every key is reassigned, so a key marked by an earlier call is cleared when its
                // field is not requested now; keys without a filter type are never effective.
                key.setShardingEffective(key.filterType != null && fs.contains(key.field));
            }
        }
    }

    public Iterable<ParameterKey> keys() {
        return keys;
    }

    public List<ParameterKey> getKeys(String field) {
        List<ParameterKey> list = fieldKeys.get(field.toLowerCase());
        // A field with no keys gives an empty immutable list, which callers must not add to.
        return list == null ? Collections.emptyList() : list;
    }

    /**
     * 键以对象标识比较，可作为 HashMap 的键
     */
    public static final class ParameterKey {
        private final String field;
        private final Object value;
        private final int parameterPositionIndex;
        private final FilterType filterType;
        private final SQLExpr conditionExpr;
        private final SQLObject owner;
        /**
         * False until testEffectiveParameters or an installed tester sets it.
         */
        private boolean shardingEffective;

        ParameterKey(String field, Object value, int parameterPositionIndex, FilterType filterType,
                SQLExpr conditionExpr, SQLObject owner) {
            this.field = field;
            this.value = value;
            this.parameterPositionIndex = parameterPositionIndex;
            this.filterType = filterType;
            this.conditionExpr = conditionExpr;
            this.owner = owner;
        }

        public String getField() {
            return field;
        }

        /**
         * 绑定值；IN 时为数组或集合
         */
        public Object getValue() {
            return value;
        }

        public FilterType getFilterType() {
            return filterType;
        }

        public int getParameterPositionIndex() {
            return parameterPositionIndex;
        }

        public SQLExpr getConditionExpr() {
            return conditionExpr;
        }

        public SQLObject getOwner() {
            return owner;
        }

        public boolean isShardingEffective() {
            return shardingEffective;
        }

        public void setShardingEffective(boolean shardingEffective) {
            this.shardingEffective = shardingEffective;
        }

        @Override
        public String toString() {
            // Arrays print element by element, for example "fid in_range [1, 2]@3"; a collection
            // prints through its own toString.
            Object v = value instanceof Object[] ? Arrays.toString((Object[]) value) : value;
            return field + ' ' + filterType + ' ' + v + '@' + parameterPositionIndex;
        }
    }
}
