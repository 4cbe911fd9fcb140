/*
 * Lets code run SQL outside the XDB flow in a scope of its own. requiresNew and notSupported both
 * take an instance from the supplier registered in XDBConfig and call begin on it, with true or
 * false, before returning it. Callers therefore receive an already opened scope and must close it,
 * for example with try-with-resources.
 */
package kd.bos.xdb;

import java.sql.ResultSet;
import java.util.function.Consumer;

/**
 * 在XDB流程之外、在独立的连接/事务范围内按路由执行SQL(路由"sys"为本库自己的表)。由调用方实现，
 * 经XDBConfig.setup的supplier提供；静态工厂取一个实例并以所需的范围打开它。
 */
public abstract class XDBExternal implements AutoCloseable {

	/** 新的独立事务范围，close时提交(失败时回滚) */
	public static XDBExternal requiresNew(String purpose) {
		return open(true, purpose);
	}

	/** 不在事务中执行(每条语句自动提交) */
	public static XDBExternal notSupported(String purpose) {
		return open(false, purpose);
	}

	private static XDBExternal open(boolean requiresNew, String purpose) {
		// begin is called here, so a subclass is opened by the factories and callers never call
		// begin themselves.
		XDBExternal xdbe = XDBConfig.getXDBExternalSupplier().get();
		xdbe.begin(requiresNew, purpose);
		return xdbe;
	}

	/** 打开范围：requiresNew为true时开始新事务，否则以非事务方式执行；purpose说明用途 */
	protected abstract void begin(boolean requiresNew, String purpose);

	/** 在路由dbRoute上执行，执行了即返回true */
	public abstract boolean execute(String dbRoute, String sql);

	/** 在调用方的默认路由上执行 */
	public abstract boolean execute(String sql);

	/** 带参数执行；java.util.Date参数按时间戳绑定 */
	public abstract boolean execute(String dbRoute, String sql, Object[] params);

	/** 查询并把整个ResultSet交给handler(handler自己调用next)；params可为null */
	public abstract void query(String dbRoute, String sql, Object[] params, Consumer<ResultSet> handler);

	/** 两个路由是否指向同一个数据库 */
	public abstract boolean isUseTheSameDatabase(String route, String otherRoute);

	/** 结束范围 */
	@Override
	public abstract void close();
}
