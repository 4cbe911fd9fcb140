/*
 * Compiled boolean condition, evaluated with a PrimaryExecutor that judges each leaf.
 */
package kd.bos.xdb.sharding.sql.condition.eval;

/**
 * 编译后的布尔条件树
 */
public interface Evalor {

	boolean eval(PrimaryExecutor pe);
}
