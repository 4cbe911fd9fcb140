/*
 * Base for mappers that turn a field's raw value into its MapStrategy key part. Subclasses need a
 * constructor taking the parameter Map, because MapStrategy calls it reflectively.
 */
package kd.bos.xdb.sharding.strategy.map.mapper;

import java.util.Map;

import kd.bos.xdb.sharding.config.FieldType;

/**
 * 把分片字段的原值映射为MapStrategy的映射键，参数为扁平的字符串Map。默认原样返回。
 */
public abstract class AbstractValueMapper {

	protected final Map<String, String> paramMap;

	public AbstractValueMapper(Map<String, String> paramMap) {
		this.paramMap = paramMap;
	}

	public Object mapValue(int fieldIndex, String fieldName, FieldType fieldType, Object value) {
		return value;
	}
}
