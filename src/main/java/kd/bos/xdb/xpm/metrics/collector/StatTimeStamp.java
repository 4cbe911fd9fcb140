package kd.bos.xdb.xpm.metrics.collector;

import kd.bos.xdb.xpm.exporter.ExporterService;

/**
 * Measures from its creation to close and adds the milliseconds and one time to the counter name;
 * a null name measures nothing.
 */
public final class StatTimeStamp implements AutoCloseable {

	private final String name;

	private final long start = System.nanoTime();

	StatTimeStamp(String name) {
		this.name = name;
	}

	@Override
	public void close() {
		if (name != null) {
			ExporterService.count(name + "(ms)", (System.nanoTime() - start) / 1000000L);
			ExporterService.count(name + "Times", 1);
		}
	}
}
