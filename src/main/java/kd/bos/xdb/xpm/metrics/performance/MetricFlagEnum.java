package kd.bos.xdb.xpm.metrics.performance;

/**
 * Alarms raised on a statement.
 */
public enum MetricFlagEnum {
	/** only some of the sharding fields are in the condition */
	withoutFullShardingCondition,
	/** no sharding field is in the condition */
	withoutShardingCondition,
	/** more data tables than XpmConfig.getAlarmShardingTableCount() */
	tooManyShardingTables,
	/** the statement updates a sharding field */
	updateSharingField
}
