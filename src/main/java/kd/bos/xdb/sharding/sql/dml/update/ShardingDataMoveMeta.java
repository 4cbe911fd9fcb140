/*
 * Serializable record of one main-table row whose sharding key changes: its primary key, new
 * sharding values, source and target sharding index, and primary keys recorded for child tables.
 */
package kd.bos.xdb.sharding.sql.dml.update;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class ShardingDataMoveMeta implements Serializable {
	private static final long serialVersionUID = -4387450059580869972L;
	
	/*主表主键*/
	private final Object pk;
	/*新值*/
	private final Object[] newValues;
	/*原来的分片索引*/
	private final long fromShardingIndex;
	/*新的分片索引*/
	private long toShardingIndex;

	ShardingDataMoveMeta(Object pk,Object[] newValues,long fromShardingIndex,long toShardingIndex){
		this.pk = pk;
		this.newValues = newValues;
		this.fromShardingIndex = fromShardingIndex;
		this.toShardingIndex = toShardingIndex;
	}

	/*记录订正后子表的PK*/
	private final Map<String, Object[]> childTablePKMap = new HashMap<>();

	public Object getPKValue() {
		return pk;
	}

	public Object[] getNewValues() {
		return newValues;
	}

	public long getFromShardingIndex() {
		return fromShardingIndex;
	}
	
	public long getToShardingIndex() {
		return toShardingIndex;
	}

	/**
	 * The target index is the only field changeable after construction.
	 */
	public void setToShardingIndex(long toShardingIndex) {
		this.toShardingIndex = toShardingIndex;
	}

	/**
	 * Returns the live map, so callers fill it directly, keyed by child table.
	 */
	public Map<String, Object[]>  getChildTablePKMap(){
		return this.childTablePKMap;
	}
}
