package kd.bos.xdb.xpm.metrics.collector;

import kd.bos.util.ThreadLocals;
import kd.bos.xdb.xpm.config.XpmConfig;
import kd.bos.xdb.xpm.exporter.ExporterService;
import kd.bos.xdb.xpm.metrics.action.ActionMetric;
import kd.bos.xdb.xpm.metrics.feature.SQLFeature;
import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

/**
 * The metrics of the statement the current thread runs. Its SQLFeature is always kept, since
 * sharding reads it; action and performance metrics are collected only while XpmConfig enables
 * them. A new statement (SQLFeature.setSql) starts new metrics.
 */
public final class MetricsCollector {

	private static final ThreadLocal<MetricsCollector> th = ThreadLocals.create();

	private final SQLFeature sqlFeature = new SQLFeature(this::onNewStatement);

	private ActionMetric actionMetric;

	private PerformanceMetric performanceMetric;

	public static MetricsCollector getCurrent() {
		MetricsCollector mc = th.get();
		if (mc == null) {
			mc = new MetricsCollector();
			th.set(mc);
		}
		return mc;
	}

	public static void setCurrent(MetricsCollector mc) {
		th.set(mc);
	}

	/**
	 * A collector for the statements of a nested scope, made current; the scope restores this one
	 * with setCurrent when it ends.
	 */
	public MetricsCollector subCollector() {
		MetricsCollector sub = new MetricsCollector();
		th.set(sub);
		return sub;
	}

	public SQLFeature sqlFeature() {
		return sqlFeature;
	}

	/**
	 * Execution time on the calling thread.
	 */
	public StatTimeStamp collectExecuteSpent() {
		return new StatTimeStamp(isActionMetricEnabled() ? "executeSpent" : null);
	}

	/**
	 * Execution time of one task on a parallel worker; the tasks of one statement overlap.
	 */
	public StatTimeStamp collectExecuteSpentSync() {
		return new StatTimeStamp(isActionMetricEnabled() ? "parallelExecuteSpent" : null);
	}

	public boolean isActionMetricEnabled() {
		return XpmConfig.isEnable();
	}

	public synchronized ActionMetric actionMetric() {
		if (actionMetric == null) {
			actionMetric = new ActionMetric();
		}
		return actionMetric;
	}

	public boolean isPerformanceMetricEnabled() {
		return XpmConfig.isEnable();
	}

	public synchronized PerformanceMetric performanceMetric() {
		if (performanceMetric == null) {
			performanceMetric = new PerformanceMetric();
		}
		return performanceMetric;
	}

	public void collectSQL(String sql) {
		ExporterService.count("executedSQL", 1);
		ExporterService.record("SQL: " + sql + "\n\t" + sqlFeature + ", shardingTables=" + actionMetric().getShardingTables());
	}

	private synchronized void onNewStatement() {
		actionMetric = null;
		performanceMetric = null;
		if (XpmConfig.isEnable()) {
			ExporterService.count("statements", 1);
		}
	}
}
