// Stand-in for the maker's configuration module (kd.bos.util): settings are read from system properties
// (the default when absent) and handed to the observer at once.
package kd.bos.util;

import java.util.function.Consumer;
import java.util.function.Function;

public class ConfigurationUtil {
	public static void observeBoolean(String key, boolean def, Consumer<Boolean> onChange) {
		observe(key, def, Boolean::valueOf, onChange);
	}

	public static void observeInteger(String key, int def, Consumer<Integer> onChange) {
		observe(key, def, s -> Integer.valueOf(s.trim()), onChange);
	}

	public static void observeString(String key, String def, Consumer<String> onChange) {
		observe(key, def, s -> s, onChange);
	}

	private static <T> void observe(String key, T def, Function<String, T> parse, Consumer<T> onChange) {
		String s = System.getProperty(key);
		onChange.accept(s == null ? def : parse.apply(s));
	}
}
