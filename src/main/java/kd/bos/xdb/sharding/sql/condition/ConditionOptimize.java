/*
 * Narrows IN parameter lists to the values that can still satisfy the other conditions listed in
 * pks. optimizeMergeIn first gathers candidate values from eq and in parameters. It then builds
 * one removal filter per condition: equality, inequality, NOT IN, ordering, BETWEEN and LIKE. It
 * runs every filter on the shared candidate set. It finally writes the surviving set into each IN
 * slot of the statement's parameter array, in place.
 */
package kd.bos.xdb.sharding.sql.condition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.xdb.ext.SelfSetParameter;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.sharding.sql.parser.ConditionInfo;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;

/**
 * 条件优化，合并 in 参数值并按其他过滤条件过滤
 */
final class ConditionOptimize {
    private final StatementInfo stmtInfo;
    /**
     * Each key gives a parameter position in the statement's params and the filter type bound to
     * it.
     */
    private final List<ParamsGroup.ParameterKey> pks;
    /**
     * Read only for the empty-IN error message, indexed by a parameter position.
     */
    private final List<ConditionInfo> allCI;

    /**
     * Each filter removes, in place, the candidates that fail one condition.
     */
    private interface ValueFilter {
        void filter(Set<Object> vs);
    }

    ConditionOptimize(StatementInfo stmtInfo, List<ParamsGroup.ParameterKey> pks, List<ConditionInfo> allCI) {
        this.stmtInfo = stmtInfo;
        this.pks = pks;
        this.allCI = allCI;
    }

    void optimizeMergeIn() {

        /**
         * No in
         */
        boolean hasIn = false;
        // Without any in_range key, the method returns early and params stay untouched.
        for (ParamsGroup.ParameterKey pk : pks) {
            if (pk.getFilterType() == FilterType.in_range) {
                hasIn = true;
            }
        }
        if (!hasIn) return;


        Object[] params = stmtInfo.getSQLInfo().getParams();
        // A HashSet merges duplicates across IN lists, and the written-back arrays follow its
        // iteration order, not the original order.
        Set<Object> values = new HashSet<>(8);
        List<ValueFilter> filters = new ArrayList<>(8);
        List<Integer> inList = new ArrayList<>(2);

        for (ParamsGroup.ParameterKey pk : pks) {
            int index = pk.getParameterPositionIndex();
            Object param = params[index];
            FilterType filterType = pk.getFilterType();
            switch (filterType) {
                // An equality both seeds the candidates and keeps only its own value. For a = 3
                // with a in (1, 3, 5), the candidates {3, 1, 5} filter down to {3}, and the IN
                // slot becomes [3].
                case eq: {
                    values.add(param);
                    filters.add(vs -> vs.removeIf(v -> ! Objects.equals(v, param)));
                    break;
                }
                case in_range: {
                    // After unwrapping a SelfSetParameter, the in param is an Object[], or one value
                    // bound to in (?).
                    Object inParam = param instanceof SelfSetParameter ?
                            ((SelfSetParameter) param).getValue()
                            : param;

                    // Any value that is not an Object[] becomes a one-element array.
                    Object[] paramArray = inParam instanceof Object[] ? (Object[]) inParam : new Object[] { inParam };
                    // Only the first element is checked before unwrapping. When inParam came
                    // straight from params, the unwrapped values replace that array's entries.
                    boolean existSqlParameter = paramArray.length > 0 && paramArray[0] instanceof SelfSetParameter;
                    if(existSqlParameter){
                        for (int i=0;i<paramArray.length;i++){
                            if(paramArray[i] instanceof SelfSetParameter){
                                paramArray[i] = ((SelfSetParameter) paramArray[i]).getValue();
                            }
                        }
                    }
                    List<Object> ins = Arrays.asList(paramArray);
                    values.addAll(ins);
                    // retainAll intersects the candidates with this list, so several IN conditions
                    // keep only their common values.
                    filters.add(vs -> vs.retainAll(ins));
                    // Records the slot for the write-back after filtering.
                    inList.add(index);
                    break;
                }
                case not_eq: {
                    // Removal relies on equals, so a Long 5 does not remove an Integer 5.
                    filters.add(vs -> vs.remove(param));
                    break;
                }
                case not_in_range: {
                    Object notInParam = param instanceof SelfSetParameter ?
                            ((SelfSetParameter) param).getValue()
                            : param;
                    Object[] notInParamArray = notInParam instanceof Object[] ? (Object[]) notInParam : new Object[] { notInParam };
                    boolean isExistSqlParameter = notInParamArray[0] instanceof SelfSetParameter;
                    if(isExistSqlParameter){
                        for (int i=0;i<notInParamArray.length;i++){
                            if(notInParamArray[i] instanceof SelfSetParameter){
                                notInParamArray[i] = ((SelfSetParameter) notInParamArray[i]).getValue();
                            }
                        }
                    }
                    filters.add(vs -> vs.removeAll(Arrays.asList(notInParamArray)));
                    break;
                }
                case gt: {
                    // A null bound adds no filter, so it never narrows the candidates.
                    if (param == null) break;
                    filters.add(vs -> {
                        // The loop iterates a copy, because removing from vs while iterating vs
                        // itself would throw ConcurrentModificationException.
                        for (Object v : new ArrayList<>(vs)) {
                            Integer cp = compare(v, param);
                            // A candidate that cannot be compared, because it is null or of a
                            // different class from the bound, is kept.
                            if (cp == null) continue;
                            // For > 10 with {5, 10, 15}, only 15 survives.
                            if (cp <= 0) vs.remove(v);
                        }
                    });
                    break;
                }
                case ge: {
                    if (param == null) break;
                    filters.add(vs -> {
                        for (Object v : new ArrayList<>(vs)) {
                            Integer cp = compare(v, param);
                            if (cp == null) continue;
                            if (cp < 0) vs.remove(v);
                        }
                    });
                    break;
                }
                case lt: {
                    if (param == null) break;
                    filters.add(vs -> {
                        for (Object v : new ArrayList<>(vs)) {
                            Integer cp = compare(v, param);
                            if (cp == null) continue;
                            if (cp >= 0) vs.remove(v);
                        }
                    });
                    break;
                }
                case le: {
                    if (param == null) break;
                    filters.add(vs -> {
                        for (Object v : new ArrayList<>(vs)) {
                            Integer cp = compare(v, param);
                            if (cp == null) continue;
                            if (cp > 0) vs.remove(v);
                        }
                    });
                    break;
                }
                case between_and: {
                    if (param == null) break;
                    // The upper bound is read from the next parameter position.
                    Object param2 = params[index + 1];
                    filters.add(vs -> {
                        for (Object v : new ArrayList<>(vs)) {
                            Integer cp1 = compare(v, param);
                            // For BETWEEN 2 AND 4 with {1, 3, 5}, 1 falls below the lower bound, 5
                            // rises above the upper bound, and only 3 remains.
                            if (cp1 != null && cp1 < 0) {
                                vs.remove(v);
                                continue;
                            }
                            Integer cp2 = compare(v, param2);
                            if (cp2 != null && cp2 > 0) {
                                vs.remove(v);
                            }
                        }
                    });
                    break;
                }
                case not_between_and: {
                    if (param == null) break;
                    Object param2 = params[index + 1];
                    filters.add(vs -> {
                        for (Object v : new ArrayList<>(vs)) {
                            // Only a value inside both bounds fails not between.
                            Integer cp1 = compare(v, param);
                            // For NOT BETWEEN 2 AND 4 with {1, 3, 5}, 1 is kept here, and 5 is
                            // kept by the upper-bound check, so only 3 is removed.
                            if (cp1 == null || cp1 < 0) {
                                continue;
                            }
                            Integer cp2 = compare(v, param2);
                            if (cp2 != null && cp2 <= 0) {
                                vs.remove(v);
                            }
                        }
                    });
                    break;
                }
                case like: {
                    // If building or compiling the pattern fails, no filter is added and the
                    // candidates stay as they are.
                    try {
                        // The pattern's own text is quoted; _ is one character and % any run.
                        String regex = Pattern.quote(String.valueOf(param));
                        regex = regex.replace("_", "\\E.\\Q").replace("%", "\\E.*\\Q");
                        Pattern p = Pattern.compile(regex);
                        // Candidates are matched as text, so 'ab%' keeps "abc" and removes "xab".
                        filters.add(vs -> vs.removeIf(v -> ! p.matcher(String.valueOf(v)).matches()));
                    } catch (Exception incase) {
                    }
                    break;
                }
                case not_like: {
                    try {
                        // The pattern's own text is quoted; _ is one character and % any run.
                        String regex = Pattern.quote(String.valueOf(param));
                        regex = regex.replace("_", "\\E.\\Q").replace("%", "\\E.*\\Q");
                        Pattern p = Pattern.compile(regex);
                        filters.add(vs -> vs.removeIf(v -> p.matcher(String.valueOf(v)).matches()));
                    } catch (Exception incase) {
                    }
                    break;
                }
                // Other filter types do not narrow the candidates.
                default: break;
            }//end of switch
        }//end of foreach.

        // filter...
        if (!inList.isEmpty()) {
            // If the IN lists and equalities supplied no values, for example an empty array, the
            // statement is rejected and the first IN condition is named.
            if (values.isEmpty()) {
                throw new IllegalArgumentException("in parameter can not be empty: " + allCI.get(inList.get(0)).getSQLExpr());
            }
            // Every filter only removes values based on the value itself, so the order in which
            // filters run does not change the final set.
            for (ValueFilter filter : filters) {
                filter.filter(values);
            }
            // If filtering leaves nothing, the original IN lists are kept.
            if(!values.isEmpty()){
                for (int index : inList) {
                    Object param = stmtInfo.getSQLInfo().getParams()[index];
                    // Slots still holding a SelfSetParameter keep their wrapper.
                    if(param instanceof SelfSetParameter){
                        continue;
                    }
                    // Every IN slot receives a new array of the same merged set. For example, a in
                    // (1, 2) and a in (2, 3) both become [2].
                    stmtInfo.getSQLInfo().getParams()[index] = values.toArray();
                }
            }


        }//end if.

    }//end of.

    /**
     * Returns null when either value is null or the classes differ, so mixed types are never
     * filtered.
     */
    private Integer compare(Object obj1, Object obj2) {
        if (obj1 == null || obj2 == null) return null;
        if (obj1.getClass() != obj2.getClass()) return null;
        return ((Comparable) obj1).compareTo(obj2);
    }

}
