/*
 * Builds IN and NOT IN conditions with n placeholder marks for bound parameters.
 */
package kd.bos.xdb.util;

public class SQLUtil {
	public static String inSQL(String field, int n) {
		return field + " in (" + marks(n) + ")";
	}

	public static String notInSQL(String field, int n) {
		return field + " not in (" + marks(n) + ")";
	}

	private static String marks(int n) {
		StringBuilder sb = new StringBuilder(n * 2);
		for (int i = 0; i < n; i++) {
			// Gives "?,?,?" for an n of 3, and empty parentheses for an n of 0.
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.toString();
	}
}
