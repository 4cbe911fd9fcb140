/*
 * Holds what parameter extraction did to the first row of a batch so later rows can be rewritten
 * the same way. The extract visitor fills it through addConst and addMerge, with positions in
 * ascending order of the extracted array. sameExtract then replays the steps on each later row:
 * first it inserts constants at their recorded positions, then it collapses each recorded range
 * into one Object[]. Any later row whose result differs in length from the first row's is
 * rejected.
 */
package kd.bos.xdb.sharding.sql.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录首行参数提取时的变化（常量提取为参数的位置与值、IN 列表合并的位置与个数），
 * 以便批量的其他行按同样方式变换参数。
 */
public class ExtractParameterPosition {

	/* 提取后数组中的位置 -> 常量值，按位置升序 */
	private final List<Object[]> consts = new ArrayList<>(4);
	/* 提取后数组中的起始位置与个数，按位置升序，合并为一个 Object[] */
	private final List<int[]> merges = new ArrayList<>(4);

	public ExtractParameterPosition() {
	}

	void addConst(int pos, Object value) {
		consts.add(new Object[] { pos, value });
	}

	void addMerge(int pos, int count) {
		merges.add(new int[] { pos, count });
	}

	public boolean hasExtract() {
		return !consts.isEmpty() || !merges.isEmpty();
	}

	/**
	 * 把 paramsList 中 fromIndex 起的各行按首行的方式变换（原地替换行）。
	 * 首行变换后的参数个数用于校验行的形状一致。
	 */
	public void sameExtract(Object[] firstRowShardedParams, List<Object[]> paramsList, int fromIndex) {
		// Example: row [a, b, c, d], consts [(1, X)], merges [(2, 3)]. Inserting gives [a, X, b,
		// c, d]. Merging at index 2 takes 3 items, giving [a, X, Object[]{b, c, d}], length 3.
		for (int i = fromIndex, n = paramsList.size(); i < n; i++) {
			Object[] row = paramsList.get(i);
			List<Object> extracted = new ArrayList<>(row.length + consts.size());
			int c = 0;
			for (Object p : row) {
				// A while loop, because several constants can sit next to each other and all must
				// land before the next original parameter.
				while (c < consts.size() && (Integer) consts.get(c)[0] == extracted.size()) {
					extracted.add(consts.get(c++)[1]);
				}
				extracted.add(p);
			}
			// Constants positioned after the last original parameter are appended here.
			while (c < consts.size()) {
				extracted.add(consts.get(c++)[1]);
			}
			List<Object> merged = new ArrayList<>(extracted.size());
			int m = 0;
			for (int k = 0; k < extracted.size(); k++) {
				// Merge positions refer to indexes in the extracted list, not in the merged list,
				// which is why k walks the extracted list.
				if (m < merges.size() && merges.get(m)[0] == k) {
					int count = merges.get(m++)[1];
					merged.add(extracted.subList(k, k + count).toArray());
					// The loop's own k++ then moves past the last merged item.
					k += count - 1;
				} else {
					merged.add(extracted.get(k));
				}
			}
			// On a mismatch, the rows before i have already been replaced in place when the
			// exception is thrown.
			if (firstRowShardedParams != null && merged.size() != firstRowShardedParams.length) {
				throw new IllegalArgumentException("batch parameters differ from the first row: " + merged.size() + " != "
						+ firstRowShardedParams.length);
			}
			paramsList.set(i, merged.toArray());
		}
	}
}
