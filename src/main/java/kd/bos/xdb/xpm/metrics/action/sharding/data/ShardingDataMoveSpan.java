/*
 * Builds one line that describes every moved row and hands it to Span, which cuts any text longer
 * than 4096 characters.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.data;

import java.util.Arrays;
import java.util.List;

import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveMeta;
import kd.bos.xdb.xpm.metrics.action.Span;

/**
 * Rows moved between shards by a committed update of sharding fields.
 */
public final class ShardingDataMoveSpan extends Span {

	public ShardingDataMoveSpan(List<ShardingDataMoveMeta> metas) {
		super(describe(metas));
	}

	private static String describe(List<ShardingDataMoveMeta> metas) {
		// Reserves 64 characters per row, and starts with the row count, as in "2 rows moved:".
		StringBuilder sb = new StringBuilder(64 * metas.size()).append(metas.size()).append(" rows moved:");
		for (ShardingDataMoveMeta m : metas) {
			// Each bracketed entry holds the key, the source and target shard index, the new
			// values, and the keys of getChildTablePKMap.
			sb.append(" [pk=").append(m.getPKValue()).append(' ').append(m.getFromShardingIndex()).append("->")
					.append(m.getToShardingIndex()).append(", values=").append(Arrays.toString(m.getNewValues()))
					.append(", children=").append(m.getChildTablePKMap().keySet()).append(']');
		}
		return sb.toString();
	}
}
