/*
 * Turns each action of a statement into increments of ExporterService's global counters, and
 * passes spans on as log records as well. The counters are global, so the instance itself holds no
 * counts. Only shardingTables is kept on the instance.
 */
package kd.bos.xdb.xpm.metrics.action;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

import kd.bos.xdb.xpm.exporter.ExporterService;

/**
 * The actions of one statement: spans, parse counters and the sharded tables it touched.
 */
public final class ActionMetric {

	/**
	 * A set in insertion order: a table added twice is listed once, at the place where it was
	 * first added.
	 */
	private final Collection<String> shardingTables = Collections.synchronizedSet(new LinkedHashSet<>());

	public void stat(Span span) {
		// The counter name comes from the span's simple class name, for example
		// span.CreateTableSpan.
		ExporterService.count("span." + span.getClass().getSimpleName(), 1);
		ExporterService.record(span.toString());
	}

	public void incMissParseCacheTimes() {
		ExporterService.count("parseCacheMiss", 1);
	}

	public void incHitParseCacheTimes() {
		ExporterService.count("parseCacheHit", 1);
	}

	public void incParseSQLTimes() {
		ExporterService.count("parseSQL", 1);
	}

	public void incParseSQLExtractParameterTimes() {
		ExporterService.count("parseSQLExtractParameter", 1);
	}

	public void incParseSQLExtractNewParameterCount(int count) {
		ExporterService.count("parseSQLExtractNewParameters", count);
	}

	public Collection<String> getShardingTables() {
		return shardingTables;
	}
}
