/*
 * Expected row-count ranges for a table.
 */
package kd.bos.xdb.sharding.config;

/**
 * 表的预计数据量范围。
 */
public enum DataRowsRange {
	less10
}
