package kd.bos.xdb.highbatch;

/**
 *
 *
 * DB high-performance batch processing SQL type
 *
 */
public enum BatchSqlType {
    /**
     * Only insert, update and delete get a batch statement built for them.
     */
    insert,
    update,
    delete,
    /**
     *
     * Other SQL types, will not perform DB high-performance batch processing.
     *
     */
    other
}
