/*
 * Holds one field/operator/value condition that a hint carries, with the field name always
 * lower-cased by both constructors. Callers build it either from operator text such as ">=" or
 * "not in", or directly from a FilterType. toJson and fromJson turn it into a colon-separated
 * string and back, with a one-letter type tag that lets numbers, dates and strings come back as
 * the same kinds of value.
 */
package kd.bos.xdb.hint;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.io.Serializable;
import java.util.Date;

import kd.bos.xdb.sharding.sql.FilterType;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class HintCondition implements Serializable {

    final String field;
    final FilterType filterType;
    final Object value;

    /**
     * Operator text is trimmed and lower-cased, so " BETWEEN " maps to between_and. Inner spacing
     * must match exactly, so "not  between" with two spaces is rejected. Any unmatched operator
     * throws UnsupportedOperationException and no object is built.
     */
    public HintCondition(String field, String cp, Object value) {
        this.field = field.toLowerCase();
        this.value = value;
        switch(cp.trim().toLowerCase()){
            case "=": filterType = FilterType.eq; break;
            case "!=": filterType = FilterType.not_eq; break;
            case ">": filterType = FilterType.gt; break;
            case ">=": filterType = FilterType.ge; break;
            case "<": filterType = FilterType.lt; break;
            case "<=": filterType = FilterType.le; break;
            case "between": filterType = FilterType.between_and; break;
            case "not between": filterType = FilterType.not_between_and; break;
            case "in": filterType = FilterType.in_range; break;
            case "not in": filterType = FilterType.not_in_range; break;
            case "like": filterType = FilterType.like; break;
            case "not like": filterType = FilterType.not_like; break;
            default: 
                throw new UnsupportedOperationException("Hint condition not support filter type: " + cp);
        }
    }

    public HintCondition(String field, FilterType filterType, Object value) {
        this.field = field.toLowerCase();
        this.filterType = filterType;
        this.value = value;
    }

    public String getField() {
        return this.field;
    }

    public FilterType getFilterType() {
        return this.filterType;
    }

    public Object getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return field + ' ' + filterType.getCP() + ' ' + value;
    }

    /**
     * Output is field:filterName:tag:payload, for example field "Id", eq and Integer 5 giving
     * "id:eq:n:5". The value's class picks the tag, so a null value makes getClass throw
     * NullPointerException.
     */
    String toJson() {
        StringBuilder sb = new StringBuilder(64);
        sb.append(field).append(':').append(filterType.name()).append(':');
        Class<?> cls = value.getClass();
        if (Number.class.isAssignableFrom(cls)) {
            sb.append('n').append(':');
            sb.append(JSON.toJSONString(value));
        } else if (Date.class.isAssignableFrom(cls)) {
            sb.append('d').append(':');
            // Dates are stored as epoch milliseconds so fromJson can rebuild them with new
            // Date(long).
            sb.append(((Date)value).getTime());
        } else if (cls == String.class) {
            sb.append('s').append(':');
            sb.append(value);
        } else {
            sb.append('o').append(':');
            sb.append(JSON.toJSONString(value));
        }
        return sb.toString();
    }

    /**
     * Only the first three colons split the parts. The payload keeps any colons of its own, as in
     * a string value "a:b", but a field name containing a colon would shift every later part.
     */
    static HintCondition fromJson(String s) {
        int p = s.indexOf(':');
        String field = s.substring(0, p);
        s = s.substring(p + 1);
        p = s.indexOf(':');
        FilterType filterType = FilterType.valueOf(s.substring(0, p));
        s = s.substring(p + 1);
        p = s.indexOf(':');
        String type = s.substring(0, p);
        s = s.substring(p + 1);
        Object value;
        switch(type.charAt(0)) {
            case 'n':
                value = JSON.parseObject(s, Number.class);
                break;
            case 'd':
                value = new Date(Long.parseLong(s));
                break;
            case 's':
                value = s;
                break;
            default:
                // Any tag other than n, d or s, including "o", goes through fastjson parsing with
                // SafeMode enabled.
                value = JSON.parse(s, Feature.SafeMode);
        }
        return new HintCondition(field, filterType, value);
    }
}
