/*
 * Checks how TableName builds physical names from a logical name and parses them back. Names are
 * lowercased, shards get a numeric $ suffix, and the suffixes proto, orisnap, pk, pktmp and map
 * mark special tables. When parsing, backquotes and case are removed, and a $ followed by an
 * unknown suffix stays part of the original name.
 */
package kd.bos.xdb.tablemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.xdb.DbTest;

public class TableNameTest extends DbTest {

	@Test
	public void physicalNamesAreBuiltAndParsedBack() {
		// Input in mixed case gives lowercased names everywhere.
		TableName tn = TableName.of("T_M_Name");
		assertEquals("t_m_name$12", tn.getShardingTable(12));
		assertEquals(Arrays.asList("t_m_name$proto", "t_m_name$orisnap", "t_m_name$pk", "t_m_name$map"),
				Arrays.asList(tn.getPrototypeTable(), tn.getOriginalsnapTable(), tn.getPKTable(), tn.getMapTable()));
		assertTrue(tn.isOriginalTable());

		// Parsing removes the backquotes and the upper case, leaving the original name t_m_name
		// and the suffix 12.
		TableName data = TableName.of("`T_M_NAME$12`");
		assertEquals("t_m_name", data.getOriginalName());
		assertEquals("12", data.getSuffix());
		assertTrue(data.isDataTable());
		assertTrue(TableName.of(tn.getPrototypeTable()).isPrototypeTable());
		assertTrue(TableName.of(tn.getOriginalsnapTable()).isOriginalSnapTable());
		assertTrue(TableName.of(tn.getPKTable()).isPKTable());
		assertTrue(TableName.of("t_m_name$pktmp").isPKTempTable());
		// The pk table has a suffix, yet it is not a data table.
		assertFalse(TableName.of(tn.getPKTable()).isDataTable());
		// a '$' not followed by a known suffix is part of the name
		TableName other = TableName.of("t_m_a$b");
		assertTrue(other.isOriginalTable());
		assertEquals("t_m_a$b", other.getOriginalName());
	}
}
