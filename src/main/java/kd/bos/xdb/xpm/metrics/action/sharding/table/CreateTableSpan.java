/*
 * Records a table creation as the text "table like likeTable".
 */
package kd.bos.xdb.xpm.metrics.action.sharding.table;

import kd.bos.xdb.xpm.metrics.action.Span;

/**
 * A table created like another.
 */
public final class CreateTableSpan extends Span {

	public CreateTableSpan(String table, String likeTable) {
		super(table + " like " + likeTable);
	}
}
