/*
 * Checks how DefaultShardingConfigProvider groups a main config with its child and grandchild
 * configs. Lookups by any member name resolve to the group, in either letter case or with a shard
 * suffix. Removing one member, or the main config alone, removes the entity mapping too.
 */
package kd.bos.xdb.sharding.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;

public class DefaultShardingConfigProviderTest {

	@Test
	public void groupTablesGatherUnderTheirMainConfig() {
		DefaultShardingConfigProvider p = new DefaultShardingConfigProvider();
		MainTableConfig main = new MainTableConfig("bill", "bill", "T_M_G", "fid", new String[] { "FK" },
				new HashModStrategy(2), null, false, true);
		ChildrenTableConfig entry = new ChildrenTableConfig(main, "t_m_g_e", "fentryid", "fid", true);
		ChildrenTableConfig sub = new ChildrenTableConfig(entry, "t_m_g_s", "fsubid", "fentryid", true);
		p.addConfigs(main, entry, sub);

		// Names are stored lowercased, "T_M_G" as "t_m_g", in the order main, entry, sub.
		assertEquals(Arrays.asList("t_m_g", "t_m_g_e", "t_m_g_s"), Arrays.asList(main.getGroupTables().toArray()));
		assertEquals(Arrays.asList(main, entry, sub), p.getConfigs("T_M_G_S"));
		// A physical name with a shard suffix resolves to the main config.
		assertSame(main, p.getMainConfig("t_m_g_s$1"));
		assertSame(main, p.getConfigByEntity("bill"));

		// Removing the middle table returns all three configs of its group.
		assertEquals(3, p.removeConfigs("t_m_g_e").size());
		assertNull(p.getConfig("t_m_g"));
		assertNull(p.getConfig("t_m_g_s"));
		assertNull(p.getConfigByEntity("bill"));
		assertEquals(0, p.getConfigs().size());

		// the main config removed alone leaves its entity too
		p.addConfigs(main, entry, sub);
		// The same instances are re-added, and removing the main config returns it.
		assertSame(main, p.removeConfig("T_M_G"));
		assertNull(p.getConfigByEntity("bill"));
	}
}
