/*
 * Carries what remote and local listeners need after a data move commits: the main table name, a
 * snapshot of the moved-row metadata and the id of the instance that sent it. The class is
 * Serializable so it can travel across the cluster. The request context is not set by the
 * constructor and is attached afterwards through the setter.
 */
package kd.bos.xdb.sharding.sql.dml.update;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.instance.Instance;
import kd.bos.xdb.eventbus.RequestContextInfo;

/**
 * 迁移分片数据的事务提交后发布（本机与集群），各节点据此刷新被迁移行的分片索引缓存。
 */
public final class ShardingDataMoveCommittedEvent implements Serializable {
	private static final long serialVersionUID = 2675412409581727410L;

	private final String mainTable;
	/* 复制一份：发送方提交后会清空它的列表 */
	private final List<ShardingDataMoveMeta> metas;
	/* 发送方实例 */
	private final String instanceId;
	/**
	 * Not final and not set by the constructor, so it stays null until setRequestContextInfo is
	 * called before the event is published.
	 */
	private RequestContextInfo requestContextInfo;

	public ShardingDataMoveCommittedEvent(String mainTable, List<ShardingDataMoveMeta> metas) {
		this.mainTable = mainTable;
		this.metas = new ArrayList<>(metas);
		// The instance id is read on the sending side at construction time, so receivers see the
		// sender's id and not their own.
		this.instanceId = Instance.getInstanceId();
	}

	public String getMainTable() {
		return mainTable;
	}

	public List<ShardingDataMoveMeta> getShardingDataMoveMetaList() {
		return metas;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public RequestContextInfo getRequestContextInfo() {
		return requestContextInfo;
	}

	public void setRequestContextInfo(RequestContextInfo requestContextInfo) {
		this.requestContextInfo = requestContextInfo;
	}

	@Override
	public String toString() {
		return "ShardingDataMoveCommittedEvent[" + mainTable + ", " + metas.size() + " rows, from " + instanceId + ']';
	}
}
