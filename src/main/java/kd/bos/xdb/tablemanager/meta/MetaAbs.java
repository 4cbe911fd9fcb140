/*
 * Gives each database dialect the shared parts of table-metadata handling. Each overload without a
 * route reads the route from the current ExtContext and passes it to the matching overload that
 * takes a route, which subclasses supply along with createTableSql, createPkIndexSql and the other
 * SQL builders. The DDL written here runs through an XDBExternal opened with requiresNew and
 * tagged with the no-sharding hint. createPKTable and renamePK get their primary key statement
 * from the subclass's createPkIndexSql, so the key syntax follows each dialect.
 */
package kd.bos.xdb.tablemanager.meta;

import java.util.List;
import java.util.Locale;

import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.PkTypeEnum;

public abstract class MetaAbs implements Imeta,XDBLogable {

	/**
	 * Parses through Double, so "12.0" gives 12 and "3.9" gives 3 because intValue truncates,
	 * while values above int range clamp to Integer.MAX_VALUE; null gives 0, and unparsable text
	 * also gives 0 after the error is logged.
	 */
	protected int parseIntNullAsZero(String num) {
		try {
			return num == null ? 0 : Double.valueOf(num).intValue();
		} catch (Throwable e) {
			log.error("kd.bos.xdb.tablemanager.meta.MetaAbs parseIntNullAsZero,param:" + num, e);
			return 0;
		}
	}

	/**
	 * The long counterpart of the int helper, with the same null and failure handling; "7.5" gives
	 * 7.
	 */
	protected long parseLongNullAsZero(String num) {
		try {
			return num == null ? 0L : Double.valueOf(num).longValue();
		} catch (Throwable e) {
			log.error("kd.bos.xdb.tablemanager.meta.MetaAbs parseLongNullAsZero,param:" + num, e);
			return 0L;
		}
	}

	/**********************************************************************************
	 * 基础DML语句,默认使用上下文中的数据路由
	 **********************************************************************************/
	@Override
	public List<Column> queryColumns(String likeTable) {
		// The route is read at call time, so the result depends on the ExtContext active on this
		// thread; the other overloads without a route work the same way.
		return queryColumns(ExtContext.get().getDBRoute(), likeTable);
	}

	@Override
	public void addColumn(String table,Column columnInfo) {
		String dbRoute = ExtContext.get().getDBRoute();
		addColumn(dbRoute, table,columnInfo);
	}

	@Override
	public void dropColumn(String table,String column) {
		String dbRoute = ExtContext.get().getDBRoute();
		dropColumn(dbRoute, table,column);
	}


	/**
	 *  删除表字段
	 * @param dbroute
	 * @param table
	 * @param column
	 */
	@Override
	public void dropColumn(String dbroute, String table, String column) {
		// try-with-resources closes xdbe even when execute throws.
		try (XDBExternal xdbe = XDBExternal.requiresNew("dropColumn")) {
			String sql = "alter table "+table+" drop column "+column;
			// The hint is added first and KSQL.dialect then rewrites the hinted text; table and
			// column are joined in unquoted, so they must already be valid identifiers.
			sql = NoShardingHint.genNoShardingSQL(sql);
			sql = KSQL.dialect(sql);
			xdbe.execute(dbroute, sql);
		}
	}

	@Override
	public PkInfo queryPkInfo(String likeTable) {
		String dbRoute = ExtContext.get().getDBRoute();
		return queryPkInfo(dbRoute, likeTable);
	}

	@Override
	public List<IndexInfo> queryIndexInfos(String likeTable) {
		String dbRoute = ExtContext.get().getDBRoute();
		return queryIndexInfos(dbRoute, likeTable);
	}

	@Override
	public List<CreateIndexSqlInfo> createIndexSql(String table,String likeTable, PkInfo newPkInfo) {
		String dbRoute = ExtContext.get().getDBRoute();
		return createIndexSql(dbRoute,table, likeTable, newPkInfo);
	}


	@Override
	public void dropIndex(String table,String indexName) {
		String dbRoute = ExtContext.get().getDBRoute();
		dropIndex(dbRoute,table, indexName);
	}


	/**
	 * 删除主键索引
	 * @param table
	 * @param indexName
	 */
	@Override
	public void dropPkIndex(String table,String indexName) {
		String dbRoute = ExtContext.get().getDBRoute();
		dropPkIndex(dbRoute,table, indexName);
	}


	@Override
	public void addIndex(String table,IndexInfo indexInfo) {
		String dbRoute = ExtContext.get().getDBRoute();
		addIndex(dbRoute,table, indexInfo);
	}

	@Override
	public void renameTable(String oldName, String newName) {
		renameTable(ExtContext.get().getDBRoute(), oldName, newName);
	}

	/**
	 * 通用修改表名
	 * @param dbroute
	 * @param oldName
	 * @param newName
	 */
	@Override
	public void renameTable(String dbroute, String oldName, String newName) {
		try (XDBExternal xdbe = XDBExternal.requiresNew("renameTable")) {
			StringBuilder sb = new StringBuilder();
			// "t_a" renamed to "t_b" gives exec p_ModifyObjectName '', 'T_A', 'T_B', 'OBJECT','';
			// unlike dropColumn, this statement gets no KSQL.dialect step.
			sb.append("exec p_ModifyObjectName '', '")
					.append(oldName.toUpperCase(Locale.ENGLISH))
					.append("', '")
					.append(newName.toUpperCase(Locale.ENGLISH))
					.append("', 'OBJECT',''");
			String sql = NoShardingHint.genNoShardingSQL(sb.toString());
			xdbe.execute(dbroute, sql);
		}
	}

	@Override
	public void createPKTable(String dbroute, PkTypeEnum pkTypeEnum, String tableName) {
		try (XDBExternal xdbe = XDBExternal.requiresNew("createPKTable")) {
			StringBuilder sb = new StringBuilder();
			// "t_a" gives CREATE TABLE T_A(FID <type>), where the type is the upper-cased value of
			// pkTypeEnum.
			sb.append("CREATE TABLE ")
					.append(tableName.toUpperCase(Locale.ENGLISH))
					.append("(FID ")
					.append(pkTypeEnum.getValue().toUpperCase(Locale.ENGLISH))
					.append(")");
			String sql = NoShardingHint.genNoShardingSQL(sb.toString());
			xdbe.execute(dbroute, sql);
			PkInfo pkInfo=new PkInfo();
			// The key name keeps tableName's case while the table itself is upper-cased: "t_a"
			// creates T_A with key "pk_t_a", added to T_A.
			pkInfo.setIndexName("pk_" + tableName);
			pkInfo.setAliasName("pk_" + tableName);
			pkInfo.addColumn("FID",true);
			// 添加主键
			String createTablePk =createPkIndexSql(
					tableName.toUpperCase(Locale.ENGLISH),
					pkInfo
			);
			// Both statements share one xdbe and run in this order, because the key can be added
			// only once the table exists.
			sql =NoShardingHint.genNoShardingSQL(createTablePk);
			xdbe.execute(dbroute,sql);
		}
	}

	/**
	 *  修改主键名称,先删除再添加
	 * @param dbroute
	 * @param tableName
	 * @param oldPKName
	 * @param newPKName
	 */
	@Override
	public void renamePK(String dbroute, String tableName, String oldPKName, String newPKName) {
			// The key is looked up on dbroute, where it is dropped and added. If there is no key or
			// no key name, nothing changes.
			PkInfo pkInfo = queryPkInfo(dbroute, tableName);
			if (pkInfo == null || pkInfo.getIndexName() == null) {
				return;
			}
			//删除
			dropPkIndex(dbroute,tableName,pkInfo.getIndexName());
			//添加
			pkInfo.setAliasName(newPKName);
			// The column list comes from the queried key; only the names change.
			pkInfo.setIndexName(newPKName);
			String pkIndexSql= createPkIndexSql(tableName,pkInfo);
			// The drop above has already run in its own call, so if this add fails the table is
			// left without a primary key.
			try (XDBExternal xdbe = XDBExternal.requiresNew("createPK")) {
			xdbe.execute(dbroute, NoShardingHint.genNoShardingSQL(pkIndexSql));
			}

	}

}
