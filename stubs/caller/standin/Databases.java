// Stand-in for the caller's data-access layer (not part of this library): prepares the databases
// behind the routes. Runs the DDL that the library ships for its own tables on route "sys", and on
// PostgreSQL gives every route the KSQL_USERTABLES and KSQL_USERCOLUMNS views that the caller's KSQL
// layer would provide; creates a main table's index-PK table when the caller turns index-PK on.
package caller.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import kd.bos.xdb.tablemanager.TableName;

public final class Databases {

	/** Drops every table of the route whose name starts with the prefix (a previous run's tables). */
	public static void dropTables(String route, String prefix) throws SQLException {
		try (Connection con = Routes.open(route); Statement st = con.createStatement()) {
			List<String> tables = new ArrayList<>();
			try (ResultSet rs = con.getMetaData().getTables(con.getCatalog(), null, prefix + "%", new String[] { "TABLE" })) {
				while (rs.next()) {
					tables.add(rs.getString("TABLE_NAME"));
				}
			}
			for (String t : tables) {
				String q = Routes.isPostgreSQL() ? "\"" : "`";
				st.execute("DROP TABLE " + q + t + q);
			}
		}
	}

	/**
	 * Creates the index-PK table of a main table on a route (the caller's part when it turns index-PK on):
	 * fpk (primary key, of the table's PK type), findex (shard index) and the index fields, e.g. "fbillno VARCHAR(50)".
	 */
	public static void createPKTable(String route, String table, String pkType, String... indexColumns) throws SQLException {
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(TableName.of(table).getPKTable())
				.append(" (fpk ").append(pkType).append(" NOT NULL PRIMARY KEY, findex BIGINT NOT NULL");
		for (String c : indexColumns) {
			sql.append(", ").append(c);
		}
		try (Connection con = Routes.open(route); Statement st = con.createStatement()) {
			st.execute(sql.append(')').toString());
		}
	}

	public static void prepare(String... routes) throws SQLException, IOException {
		String ddl = "/kd/bos/xdb/sql/" + (Routes.isPostgreSQL() ? "postgresql.sql" : "mysql.sql");
		try (InputStream in = Databases.class.getResourceAsStream(ddl);
				Scanner sc = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter(";\\s*(\\n|$)");
				Connection con = Routes.open("sys"); Statement st = con.createStatement()) {
			while (sc.hasNext()) {
				String sql = sc.next().replaceAll("(?m)^--.*$", "").trim();
				if (!sql.isEmpty()) {
					st.execute(sql);
				}
			}
		}
		if (Routes.isPostgreSQL()) {
			for (String route : routes) {
				try (Connection con = Routes.open(route); Statement st = con.createStatement()) {
					st.execute("CREATE OR REPLACE VIEW ksql_usertables AS SELECT table_name AS ksql_tabname"
							+ " FROM information_schema.tables WHERE table_schema = current_schema()");
					st.execute("CREATE OR REPLACE VIEW ksql_usercolumns AS SELECT table_name AS ksql_col_tabname,"
							+ " column_name AS ksql_col_name FROM information_schema.columns WHERE table_schema = current_schema()");
				}
			}
		}
	}
}
