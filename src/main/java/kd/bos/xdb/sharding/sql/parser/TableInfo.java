/*
 * Immutable description of one table reference: its normalised name, its table source node and its
 * position in StatementInfo's list. The package-private constructor means only code in this
 * package creates it.
 */
package kd.bos.xdb.sharding.sql.parser;

import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;

/**
 * 语句中的一个表引用
 */
public class TableInfo {

	private final String name;
	private final SQLExprTableSource tableSource;
	/**
	 * Equal to the reference's index in StatementInfo's table list.
	 */
	private final int posIndex;

	TableInfo(String name, SQLExprTableSource tableSource, int posIndex) {
		this.name = name;
		this.tableSource = tableSource;
		this.posIndex = posIndex;
	}

	/**
	 * 书写的表名，去掉引号与 schema
	 */
	public String getName() {
		return name;
	}

	public SQLExprTableSource getSQLTableSource() {
		return tableSource;
	}

	/**
	 * 表在语句中的位置，表名替换后不变
	 */
	public int getPosIndex() {
		return posIndex;
	}

	@Override
	public String toString() {
		return name;
	}
}
