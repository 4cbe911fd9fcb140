// Stand-in for the maker's resource module (kd.bos.bundle): localised messages. No translations are
// bundled here, so the default text is used, formatted with java.text.MessageFormat.
package kd.bos.bundle;

import java.text.MessageFormat;

public class BosRes {
	public static String get(String project, String key, String defaultText, Object... args) {
		if (args == null || args.length == 0 || defaultText == null)
			return defaultText;
		return MessageFormat.format(defaultText, args);
	}
}
