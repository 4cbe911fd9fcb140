/*
 * Callback installed into ParamsGroup that marks the parameters deciding sharding for the given
 * fields.
 */
package kd.bos.xdb.sharding.sql.condition;

/**
 * 给定分片字段，标记或收集能决定分片的条件参数
 */
@FunctionalInterface
public interface EffectiveParametersTester {

	void testEffectiveParameters(String... fields);
}
