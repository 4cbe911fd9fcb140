/*
 * Holds two values set once in the constructor.
 */
package kd.bos.xdb.util;

/**
 * 二元组。
 */
public class Pair<A, B> {
	private final A v1;
	private final B v2;

	public Pair(A v1, B v2) {
		this.v1 = v1;
		this.v2 = v2;
	}

	public A getV1() {
		return v1;
	}

	public B getV2() {
		return v2;
	}
}
