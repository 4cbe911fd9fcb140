// Stand-in for the maker's resource module (kd.bos.bundle), older API: same as BosRes.get.
package kd.bos.bundle;

public class Resources {
	public static String get(String project, String key, String defaultText, Object... args) {
		return BosRes.get(project, key, defaultText, args);
	}
}
