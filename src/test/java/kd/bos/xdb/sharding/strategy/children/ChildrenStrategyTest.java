/*
 * Checks that ChildrenStrategy.sortTable reorders the tables of a parsed join by their parent
 * chain. Here a main table, its entry table and the entry's sub table are listed in reverse, with
 * an unconfigured table between them. Only the local provider knows the chain, and it is passed to
 * sortTable.
 */
package kd.bos.xdb.sharding.strategy.children;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.xdb.DbTest;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.DefaultShardingConfigProvider;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.sql.parser.SQLParser;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;

/** A DbTest only for the ExtContext and connection the parser reads. */
public class ChildrenStrategyTest extends DbTest {

	@Test
	public void sortTablePutsParentsBeforeChildrenAndKeepsTheRestInOrder() {
		DefaultShardingConfigProvider p = new DefaultShardingConfigProvider();
		MainTableConfig main = new MainTableConfig("so", "so", "t_m_so", "fid", new String[] { "fk" },
				new HashModStrategy(2), null, false, true);
		// The entry table is a child of main, linked on fid; the next line adds a sub table under
		// it, linked on fentryid.
		ChildrenTableConfig entry = new ChildrenTableConfig(main, "t_m_so_e", "fentryid", "fid", true);
		p.addConfigs(main, entry, new ChildrenTableConfig(entry, "t_m_so_s", "fsubid", "fentryid", true));
		// The FROM order is sub, entry, unconfigured, main, which is the reverse of the parent
		// chain.
		List<TableInfo> tis = new ArrayList<>(SQLParser.parse(false, "SELECT 1 FROM t_m_so_s s"
				+ " JOIN t_m_so_e e ON s.fentryid = e.fentryid JOIN t_other o ON o.fid = s.fsubid"
				+ " JOIN t_m_so m ON e.fid = m.fid").getTableInfos());
		ChildrenStrategy.sortTable(tis, p);
		// t_other, which has no config, comes first, followed by the chain from main down to the
		// sub table.
		assertEquals("[t_other, t_m_so, t_m_so_e, t_m_so_s]", tis.toString());
	}
}
