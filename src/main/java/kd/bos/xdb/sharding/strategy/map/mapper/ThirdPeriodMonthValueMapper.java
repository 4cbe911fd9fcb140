/*
 * Maps a sharding field's value to a shard number. If the field name contains "period" in any
 * case, the value keeps only its digits. The first four digits are read as the year and the next
 * two as the month, giving (year % 5) * 12 + (month - 1), which falls in 0..59. Any other field
 * gets the absolute hash of its trimmed text. A null value, a period value with fewer than six
 * digits, a month outside 1..12 or any exception is logged and maps to 0.
 */
package kd.bos.xdb.sharding.strategy.map.mapper;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.sharding.config.FieldType;

/**
 * 期间字段，按照月份分片。每年12个分片值，五年循环一次：(年份 % 5) * 12 + (月份 - 1)。<br>
 * 其它字段按值的哈希取绝对值。
 */

public class ThirdPeriodMonthValueMapper extends AbstractValueMapper {

    private static final Pattern NON_DIGIT = Pattern.compile("[^0-9]");  // 预编译正则
    private static final Log log = LogFactory.getLog(ThirdPeriodMonthValueMapper.class);

    public ThirdPeriodMonthValueMapper(Map<String, String> paramMap) {
        super(paramMap);
    }

    @Override
    public Object mapValue(int fieldIndex, String fieldName, FieldType fieldType, Object value) {
        if (value == null) {
            log.error("[分片映射] 字段{}的值为null，使用默认分片值: 0", fieldName); //只记录日志，不抛出异常
            return 0;
        }

        try {
            String originalValue = value.toString().trim();
            // The name check ignores case, so "FPeriod" and "period_id" both take the period path.
            if (containsIgnoreCase(fieldName, "period")) {
                // 移除非数字字符（处理更复杂的格式如<[]>等）
                String cleanNumberStr = NON_DIGIT.matcher(originalValue).replaceAll("");

                // 验证长度
                if (cleanNumberStr.length() < 6) {
                    log.warn("[分片映射] 期间字段{}格式非法:{}，长度不足6位，使用默认值", fieldName, originalValue);
                    return 0;
                }

                // 安全提取年月
                int year = Integer.parseInt(cleanNumberStr.substring(0, 4));
                // Digits after the sixth are ignored: "20240315" reads as year 2024, month 03.
                int month = Integer.parseInt(cleanNumberStr.substring(4, 6));

                // 验证月份范围
                if (month < 1 || month > 12) {
                    log.warn("[分片映射] 期间字段{}月份非法:{}, 使用默认值", fieldName, month);
                    return 0;
                }
                // Worked example: "2024-03" becomes "202403", so year is 2024 and month is 3. Then
                // 2024 % 5 = 4 and 4 * 12 + 2 = 50. The year 2029 maps to the same shard again.
                int yearMod = year % 5;
                return yearMod * 12 + (month - 1);
            }
            // Non-period fields are mapped by the hash of the trimmed string, so surrounding
            // spaces do not change the shard.
            return Math.abs(originalValue.hashCode());

        } catch (Exception e) {
            // Every failure ends at shard 0 instead of propagating, so callers always receive a
            // number.
            log.error("[分片映射] 字段{}处理异常，值:{}", fieldName, value, e);
            return 0;
        }
    }

    // 忽略大小写的包含判断
    protected boolean containsIgnoreCase(String str, String searchStr) {
        if (str == null || searchStr == null) {
            return false;
        }
        // Lowercasing with Locale.ROOT keeps the match independent of the JVM default locale, for
        // example a Turkish dotless i.
        return str.toLowerCase(java.util.Locale.ROOT).contains(searchStr.toLowerCase(java.util.Locale.ROOT));
    }
}
