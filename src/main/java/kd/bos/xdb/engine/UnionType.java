package kd.bos.xdb.engine;

/**
 * union链中一个结果与下一个结果(unionNext)之间的集合运算；链尾为null。
 */
public enum UnionType {
    /** 去重合并 */
    UNION,
    /** 全部合并 */
    UNION_ALL
}
