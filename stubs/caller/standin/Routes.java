// Stand-in for the caller's data-access layer (not part of this library): the JDBC address of each
// database route. System properties, with local defaults:
//   xdb.db                 mariadb (default) or postgresql
//   xdb.jdbc.url.<route>   default jdbc:mariadb://127.0.0.1:3306/xdb_<route> (or jdbc:postgresql://127.0.0.1:5432/xdb_<route>)
//   xdb.jdbc.user, xdb.jdbc.password   default xdb / xdb
package caller.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.xdb.datasource.DBType;

public final class Routes {

	public static boolean isPostgreSQL() {
		return "postgresql".equalsIgnoreCase(System.getProperty("xdb.db", "mariadb"));
	}

	public static DBType dbType() {
		return isPostgreSQL() ? DBType.postgresql : DBType.mysql;
	}

	public static String url(String route) {
		String def = isPostgreSQL() ? "jdbc:postgresql://127.0.0.1:5432/xdb_" + route
				: "jdbc:mariadb://127.0.0.1:3306/xdb_" + route;
		return System.getProperty("xdb.jdbc.url." + route, def);
	}

	public static Connection open(String route) throws SQLException {
		return DriverManager.getConnection(url(route), System.getProperty("xdb.jdbc.user", "xdb"),
				System.getProperty("xdb.jdbc.password", "xdb"));
	}
}
