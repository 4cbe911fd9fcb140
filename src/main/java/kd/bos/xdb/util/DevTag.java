package kd.bos.xdb.util;

/**
 * 开发标记：调用处标出有待完善的功能点，运行时无动作。
 */
public class DevTag {
	/**
	 * 数组参数尚未展开为多个?参数。
	 */
	public static void expandArrayParameters() {
	}
}
