// Stand-in for the caller's data-access layer (not part of this library): prepares the databases
// behind the routes. Runs the DDL that the library ships for its own tables on route "sys", and on
// PostgreSQL gives every route the KSQL_USERTABLES and KSQL_USERCOLUMNS views that the caller's KSQL
// layer would provide.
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
