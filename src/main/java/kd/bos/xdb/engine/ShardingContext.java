/*
 * Per-thread state of the statement being sharded: its type, whether new sharding indexes are
 * generated, and where a sharding-field update moved rows. create pushes a context linked to the
 * current one and close restores that parent, which suits try-with-resources. Only the
 * extract-only flag passes from parent to child; the other fields start empty in each new context.
 */
package kd.bos.xdb.engine;

import java.util.Set;

import kd.bos.util.ThreadLocals;
import kd.bos.xdb.sharding.sql.StatementType;

/**
 * 一条语句分片期间的线程上下文：create()压入，close()恢复上一层。
 */
public class ShardingContext implements AutoCloseable {
    private static final ThreadLocal<ShardingContext> th = ThreadLocals.create();
    private final ShardingContext parent;
    private StatementType statementType;
    private boolean genShardingIndexWhenSharding;
    private Set<Long> updateShardingFieldToNewTables;
    private boolean extractOnly;

    private ShardingContext() {
        parent = th.get();
        // Copied at creation, so setting extractOnly on a parent later does not reach a child that
        // is already open.
        extractOnly = parent != null && parent.extractOnly;
        th.set(this);
    }

    public static ShardingContext create() {
        return new ShardingContext();
    }

    public static ShardingContext get() {
        return th.get();
    }

    @Override
    public void close() {
        th.set(parent);
    }

    public StatementType getStatementType() {
        return statementType;
    }

    public void setStatementType(StatementType statementType) {
        this.statementType = statementType;
    }

    /**
     * 只分片不执行(extractSQLs)：UPDATE 不做预处理，不迁移数据也不改索引表。嵌套的上下文继承它。
     */
    public boolean isExtractOnly() {
        return extractOnly;
    }

    /**
     * One-way: nothing clears the flag, so it lasts until this context is closed.
     */
    public void setExtractOnly() {
        this.extractOnly = true;
    }

    /**
     * 分片时是否生成新的分片序号(hint的prepareShardingIndex、数据迁移时设置)
     */
    public boolean __getGenShardingIndexWhenSharding() {
        return genShardingIndexWhenSharding;
    }

    public void setGenShardingIndexWhenSharding(boolean genShardingIndexWhenSharding) {
        this.genShardingIndexWhenSharding = genShardingIndexWhenSharding;
    }

    /**
     * 更新分片字段时数据迁入的分片序号，本次更新的其余部分也写入这些表；未迁移为null。
     */
    public Set<Long> getUpdateShardingFieldToNewTables() {
        return updateShardingFieldToNewTables;
    }

    public void setUpdateShardingFieldToNewTables(Set<Long> shardingIndexes) {
        this.updateShardingFieldToNewTables = shardingIndexes;
    }
}
