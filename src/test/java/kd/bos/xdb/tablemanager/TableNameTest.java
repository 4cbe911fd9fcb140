package kd.bos.xdb.tablemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import caller.standin.Databases;
import kd.bos.xdb.DbTest;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfigOptions;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;

public class TableNameTest extends DbTest {

	@Test
	public void physicalNamesAreBuiltAndParsedBack() {
		TableName tn = TableName.of("T_M_Name");
		assertEquals("t_m_name$12", tn.getShardingTable(12));
		assertEquals(Arrays.asList("t_m_name$proto", "t_m_name$orisnap", "t_m_name$pk", "t_m_name$map"),
				Arrays.asList(tn.getPrototypeTable(), tn.getOriginalsnapTable(), tn.getPKTable(), tn.getMapTable()));
		assertTrue(tn.isOriginalTable());

		TableName data = TableName.of("`T_M_NAME$12`");
		assertEquals("t_m_name", data.getOriginalName());
		assertEquals("12", data.getSuffix());
		assertTrue(data.isDataTable());
		assertTrue(TableName.of(tn.getPrototypeTable()).isPrototypeTable());
		assertTrue(TableName.of(tn.getOriginalsnapTable()).isOriginalSnapTable());
		assertTrue(TableName.of(tn.getPKTable()).isPKTable());
		assertTrue(TableName.of("t_m_name$pktmp").isPKTempTable());
		assertFalse(TableName.of(tn.getPKTable()).isDataTable());
		// a '$' not followed by a known suffix is part of the name
		TableName other = TableName.of("t_m_a$b");
		assertTrue(other.isOriginalTable());
		assertEquals("t_m_a$b", other.getOriginalName());
	}

	@Test
	public void longNamesShardUnderTheirAlias() throws Exception {
		String table = "t_m_long_named_sharded_tbl";
		for (List<Object> r : rows("sys", "SELECT falias_name FROM t_cbs_shard_name_map WHERE ftype = '0' AND foriginal_name = '" + table + "'")) {
			Databases.dropTables("main", (String) r.get(0));
		}
		Databases.dropTables("main", table);
		XDB xdb = XDB.get();
		xdb.execute("CREATE TABLE " + table + " (fid BIGINT NOT NULL PRIMARY KEY, fk BIGINT)");
		holder.commit();
		ShardingConfigOptions o = new ShardingConfigOptions();
		o.setDbRouteKey("main");
		XDBConfig.getShardingConfigProvider().addConfig(new MainTableConfig(table, table, table, "fid",
				new String[] { "fk" }, new HashModStrategy(2), o, false, true));
		XDBConfig.getTableManager().createPrototypeTable(table);
		xdb.update("INSERT INTO " + table + " (fid, fk) VALUES (?, ?)", 7, 1);
		holder.commit();

		String alias = TableName.of(table).getAliasName();
		assertTrue(alias, alias.startsWith("xdb_"));
		assertEquals(Arrays.asList(alias + "$1"), Arrays.asList(xdb.getExistShardingTables(table)));
		assertEquals("[[7]]", rows("main", "SELECT fid FROM " + alias + "$1").toString());
		TableName back = TableName.of(alias + "$1");
		assertEquals(table, back.getOriginalName());
		assertEquals(alias + "$proto", back.getPrototypeTable());
	}
}
