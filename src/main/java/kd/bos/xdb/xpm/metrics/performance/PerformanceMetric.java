/*
 * Keeps per-statement booleans and the bill number as plain fields, while every count and every
 * time goes straight to ExporterService's global counters. MetricsCollector makes a new instance
 * after each statement change. So the flag set keeps each alarm counter to one increment per
 * statement.
 */
package kd.bos.xdb.xpm.metrics.performance;

import java.util.EnumSet;
import java.util.Set;

import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.xpm.config.XpmConfig;
import kd.bos.xdb.xpm.exporter.ExporterService;

/**
 * Performance of one statement: how its shards were found (set by the sharding strategies), the
 * time spent parsing and sharding, and its alarms.
 */
public final class PerformanceMetric {

	private boolean fullShardingCondition;
	private boolean partShardingCondition;
	private boolean useHint;
	private boolean usePK;
	private boolean useIndex;
	private String billNumber;
	/**
	 * Only touched inside the synchronized setMetricFlag, because EnumSet is not thread-safe.
	 */
	private final Set<MetricFlagEnum> flags = EnumSet.noneOf(MetricFlagEnum.class);

	public boolean isFullShardingCondition() {
		return fullShardingCondition;
	}

	public void setFullShardingCondition(boolean fullShardingCondition) {
		this.fullShardingCondition = fullShardingCondition;
	}

	public boolean isPartShardingCondition() {
		return partShardingCondition;
	}

	public void setPartShardingCondition(boolean partShardingCondition) {
		this.partShardingCondition = partShardingCondition;
	}

	public boolean isUseHint() {
		return useHint;
	}

	public void setUseHint(boolean useHint) {
		this.useHint = useHint;
	}

	public boolean isUsePK() {
		return usePK;
	}

	public void setUsePK(boolean usePK) {
		this.usePK = usePK;
	}

	public boolean isUseIndex() {
		return useIndex;
	}

	public void setUseIndex(boolean useIndex) {
		this.useIndex = useIndex;
	}

	public String getBillNumber() {
		return billNumber;
	}

	public void setBillNumber(String billNumber) {
		this.billNumber = billNumber;
	}

	/**
	 * Logs an alarm with the stack that led to it, when alarms are on.
	 */
	public void logCallStack(String message) {
		if (XpmConfig.isAlarmEnable()) {
			// The Throwable is never thrown: it only carries the current stack into the log entry.
			// A null billNumber leaves out the prefix.
			XDBLogable.log.warn("[xpm-alarm] " + (billNumber == null ? "" : billNumber + ": ") + message,
					new Throwable("call stack"));
		}
	}

	/**
	 * Counted once per statement.
	 */
	public synchronized void setMetricFlag(MetricFlagEnum flag) {
		// add returns false for a flag already present, so a repeated alarm is not counted again.
		if (flags.add(flag)) {
			ExporterService.count("alarm." + flag.name(), 1);
		}
	}

	public void setShardingSQLCount(int count) {
		// Each call counts one sharding statement and adds count to the total of sharded SQLs. For
		// example, calls with 3 and 5 give shardingStatements=2 and shardingSQLs=8, an average of
		// 4.
		ExporterService.count("shardingStatements", 1);
		ExporterService.count("shardingSQLs", count);
	}

	public void incShardingSpent(long ms) {
		ExporterService.count("shardingSpent(ms)", ms);
	}

	public void incParseSpent(long ms) {
		ExporterService.count("parseSpent(ms)", ms);
	}

	public void setUpdateShardingField(boolean updateShardingField) {
		// A false value adds nothing.
		if (updateShardingField) {
			ExporterService.count("updateShardingFieldStatements", 1);
		}
	}
}
