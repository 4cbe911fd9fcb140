/*
 * Data type of a sharding field.
 */
package kd.bos.xdb.sharding.config;

/**
 * 分片字段的数据类型，传给值映射器。
 */
public enum FieldType {
	string, number, date
}
