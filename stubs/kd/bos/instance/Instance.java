// Stand-in for the maker's instance module (kd.bos.instance): the id of this JVM (system property
// "instance.id", else the runtime name pid@host).
package kd.bos.instance;

import java.lang.management.ManagementFactory;

public class Instance {
	private static final String id = System.getProperty("instance.id", ManagementFactory.getRuntimeMXBean().getName());

	public static String getInstanceId() {
		return id;
	}
}
