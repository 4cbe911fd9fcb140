/*
 * Keeps the metrics settings in volatile static fields that start at their defaults. The static
 * block registers one configuration observer per field when the class loads. Each observer gets a
 * callback that assigns its field. Any thread reads the settings through the static getters and
 * sees the last value a callback wrote.
 */
package kd.bos.xdb.xpm.config;

import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.XDBConstant;

/**
 * Settings of the metrics (xpm): whether they are collected, the alarm thresholds, the export.
 */
public final class XpmConfig {

	/**
	 * Volatile so that a value written by a configuration callback on one thread is seen by
	 * getters on other threads.
	 */
	private static volatile boolean enable = false;
	private static volatile boolean alarmEnable = true;
	private static volatile int alarmShardingTableCount = 10;
	private static volatile boolean alarmUpdateShardingField = true;
	private static volatile boolean exportLogEachMetrics = false;
	/**
	 * ExporterService reads this only once, when it sizes its static record queue, so a later
	 * change does not resize the queue.
	 */
	private static volatile int exportQueue = 10000;
	private static volatile int exportInterval = 60;

	static {
		// Each observe call gets a key, the current field value as its default, and a callback
		// that overwrites the field.
		ConfigurationUtil.observeBoolean(XDBConstant.XDB_XPM_ENABLE, enable, v -> enable = v);
		ConfigurationUtil.observeBoolean(XDBConstant.XDB_XPM_ALARM_ENABLE, alarmEnable, v -> alarmEnable = v);
		ConfigurationUtil.observeInteger(XDBConstant.XDB_XPM_ALARM_SHARDINGTABLECOUNT, alarmShardingTableCount,
				v -> alarmShardingTableCount = v);
		ConfigurationUtil.observeBoolean(XDBConstant.XDB_XPM_ALARM_UPDATESHARDINGFIELD, alarmUpdateShardingField,
				v -> alarmUpdateShardingField = v);
		ConfigurationUtil.observeBoolean(XDBConstant.XDB_XPM_EXPORT_LOGEACHMETRICS, exportLogEachMetrics,
				v -> exportLogEachMetrics = v);
		ConfigurationUtil.observeInteger(XDBConstant.XDB_XPM_EXPORT_QUEUE, exportQueue, v -> exportQueue = v);
		// Seconds between two exports.
		ConfigurationUtil.observeInteger(XDBConstant.XDB_XPM_EXPORT_INTERVAL, exportInterval, v -> exportInterval = v);
	}

	public static boolean isEnable() {
		return enable;
	}

	public static boolean isAlarmEnable() {
		return alarmEnable;
	}

	public static int getAlarmShardingTableCount() {
		return alarmShardingTableCount;
	}

	public static boolean isAlarmupdateShardingField() {
		return alarmUpdateShardingField;
	}

	public static boolean isExportLogEachMetrics() {
		return exportLogEachMetrics;
	}

	public static int getExportQueue() {
		return exportQueue;
	}

	public static int getExportInterval() {
		return exportInterval;
	}
}
