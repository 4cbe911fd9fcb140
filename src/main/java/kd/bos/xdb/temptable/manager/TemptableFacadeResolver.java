package kd.bos.xdb.temptable.manager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.util.StringUtils;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.temptable.facade.TemptableFacadeContext;

/**
 * Rewrites the facade table names of a context in SQL into the temporary tables of a route.
 */
public final class TemptableFacadeResolver {

	private final TemptableFacadeContext context;

	private final TemptableManager manager;

	private final Pattern[] patterns;

	public TemptableFacadeResolver(TemptableFacadeContext context, TemptableManager manager) {
		this.context = context;
		this.manager = manager;
		patterns = new Pattern[context.getTableList().size()];
		for (int i = 0; i < patterns.length; i++) {
			// A whole name only: not a part of t_a1 or of the shard table t_a$1.
			patterns[i] = Pattern.compile("(?<![\\w$])" + Pattern.quote(context.getTableList().get(i)) + "(?![\\w$])",
					Pattern.CASE_INSENSITIVE);
		}
	}

	/**
	 * routeKey may be empty for the current main route.
	 */
	public String resolve(String routeKey, String sql) {
		String route = StringUtils.isEmpty(routeKey) ? ExtContext.get().getDBRoute() : routeKey;
		for (int i = 0; i < patterns.length; i++) {
			Matcher m = patterns[i].matcher(sql);
			if (m.find()) {
				String temptable = context.getTemptable(route, context.getTableList().get(i), manager);
				sql = m.replaceAll(Matcher.quoteReplacement(temptable));
			}
		}
		return sql;
	}
}
