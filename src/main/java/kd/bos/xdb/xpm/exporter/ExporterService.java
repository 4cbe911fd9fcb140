package kd.bos.xdb.xpm.exporter;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.LongAdder;

import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.xpm.config.XpmConfig;

/**
 * Collects the metrics' counters and single records, and writes them to the log from a
 * background thread every export interval: each record (when xdb.xpm.export.logEachMetrics is
 * on), then one line with the counters of the interval.
 */
public final class ExporterService implements XDBLogable {

	private static final Map<String, LongAdder> counters = new ConcurrentSkipListMap<>();

	private static final BlockingQueue<String> records = new LinkedBlockingQueue<>(Math.max(1, XpmConfig.getExportQueue()));

	private static Thread thread;

	public static synchronized void start() {
		if (thread != null) {
			return;
		}
		thread = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(Math.max(1, XpmConfig.getExportInterval()) * 1000L);
				} catch (InterruptedException e) {
					return;
				}
				export();
			}
		}, "xdb-xpm-exporter");
		thread.setDaemon(true);
		thread.start();
	}

	public static void count(String name, long n) {
		counters.computeIfAbsent(name, k -> new LongAdder()).add(n);
	}

	/**
	 * A record that does not fit in the full queue is dropped and counted.
	 */
	public static void record(String text) {
		if (XpmConfig.isExportLogEachMetrics() && !records.offer(text)) {
			count("droppedRecords", 1);
		}
	}

	private static void export() {
		try {
			for (String r; (r = records.poll()) != null;) {
				log.info("[xpm] " + r);
			}
			StringBuilder sb = new StringBuilder(256);
			for (Map.Entry<String, LongAdder> e : counters.entrySet()) {
				long v = e.getValue().sumThenReset();
				if (v != 0) {
					sb.append(sb.length() == 0 ? "" : ", ").append(e.getKey()).append('=').append(v);
				}
			}
			if (sb.length() > 0) {
				log.info("[xpm] last " + XpmConfig.getExportInterval() + "s: " + sb);
			}
		} catch (RuntimeException e) {
			log.error("xpm export failed: " + e.getMessage(), e);
		}
	}
}
