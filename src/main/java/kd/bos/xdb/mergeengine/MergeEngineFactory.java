/*
 * Returns the merge engine for a sharding result.
 */
package kd.bos.xdb.mergeengine;

import kd.bos.xdb.engine.ShardingResult;

/**
 * 取合并引擎，目前只有稳定合并引擎(xdb.merge.stable.enable)。
 */
public class MergeEngineFactory {
	private static final MergeEngine stable = new StableMergeEngine();

	/**
	 * sr is not consulted, so every call returns the same shared StableMergeEngine instance.
	 */
	public static MergeEngine get(ShardingResult sr) {
		return stable;
	}
}
