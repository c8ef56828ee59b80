/* Stand-in for the platform's database access: a new JDBC connection to the application's database. */
package com.runqian.mis2.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DBAccess {
	public Connection getConnectionFromDBA() throws SQLException {
		return DriverManager.getConnection(ReadConfInfo.getPropery("db.url"),
				ReadConfInfo.getPropery("db.user"), ReadConfInfo.getPropery("db.password"));
	}
}
