package kd.bos.xdb.id;

/**
 * The caller's id generator, handed in through XDBConfig.setupIDGenner. Ids must be unique across
 * the cluster and non-negative.
 */
public interface IDGenner {

	long genLongId();
}
