package kd.bos.xdb.sharding.tablerw;

import java.util.List;

/**
 * 分片运行时，设置、获取本机各个物理表的RW属性。
 */
public interface ShardingRuntime {
    /**
     * 等待能读
     */
    void waitForReadable(String... tableNames);

    /**
     * 等待能写
     */
    void waitForWriteable(String... tableNames);

    /**
     * 是否可读。如并表中，部分表不可读
     *
     * @param tableNames 物理表名
     */
    boolean canReadTable(String... tableNames);

    /**
     * Whether the given physical tables can be written; the counterpart of canReadTable.
     */
    boolean canWriteTable(String... tableNames);


    /**
     * 设置表的RW值，保存在本机的缓存。
     *
     * @param archiIndexList 表名后的分片序号
     */
    void setTableRWAtCurrentNode(boolean r, boolean w, String tableName, List<Long> archiIndexList);


    /**
     * 删除表的RW值，从本机的缓存中移除。
     *
     * @param archiIndexList 表名后的分片序号
     */
    void removeTableRWAtCurrentNode(String tableName, List<Long> archiIndexList);


}
