/*
 * Scope handle for manage mode on the current thread, to be used with try-with-resources.
 */
package kd.bos.xdb;

/**
 * 管理模式上下文：打开期间当前线程的SQL以管理模式执行，可用setRoute指定路由；按打开的逆序关闭。
 */
public interface XDBManageContext extends AutoCloseable {

	void setRoute(String dbRoute);

	String getRoute();

	@Override
	void close();
}
