/*
 * Holds the bare column name of a column reference, without owner or quotes, and lowercases it on
 * request.
 */
package kd.bos.xdb.sharding.sql;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLName;

/**
 * 列引用的属性信息：字段名（去掉所有者与引号）
 */
public final class PropertyInfo {

    private final String field;

    private PropertyInfo(String field) {
        this.field = field;
    }

    /**
     * t.col、col、`col` 都得到 col；lowerCase 为 true 时转为小写，与分片配置的字段名一致。
     */
    public static PropertyInfo of(SQLExpr expr, boolean lowerCase) {
        // An expression that is not a name falls back to its string form before it is normalized.
        String field = expr instanceof SQLName ? ((SQLName) expr).getSimpleName() : String.valueOf(expr);
        field = SQLUtils.normalize(field);
        return new PropertyInfo(lowerCase ? field.toLowerCase() : field);
    }

    public String getField() {
        return field;
    }

    @Override
    public String toString() {
        return field;
    }
}
