package kd.bos.xdb.temptable.facade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.xdb.temptable.manager.TemptableManager;

/**
 * A list of "facade" tables: real tables that SQL names, standing for temporary tables that this
 * context gets on each route. Closing it drops those temporary tables and restores the enclosing
 * context.
 */
public final class TemptableFacadeContext implements AutoCloseable {

	private final TemptableFacadeContext parent;

	private final List<String> tableList;

	/** route, facade table -> temporary table */
	private final Map<List<String>, String> temptables = new LinkedHashMap<>();

	TemptableFacadeContext(TemptableFacadeContext parent, String... facadeTables) {
		this.parent = parent;
		this.tableList = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(facadeTables)));
	}

	public boolean isTableListEmpty() {
		return tableList.isEmpty();
	}

	public List<String> getTableList() {
		return tableList;
	}

	/**
	 * The temporary table of facadeTable on route, created by manager on first use.
	 */
	public synchronized String getTemptable(String route, String facadeTable, TemptableManager manager) {
		return temptables.computeIfAbsent(Arrays.asList(route.toLowerCase(), facadeTable.toLowerCase()),
				k -> manager.createTemptable(route, facadeTable));
	}

	@Override
	public synchronized void close() {
		TemptableFacadeContexts.th.set(parent);
		for (Map.Entry<List<String>, String> e : temptables.entrySet()) {
			TemptableManager.get().dropTemptable(e.getKey().get(0), e.getValue());
		}
		temptables.clear();
	}
}
