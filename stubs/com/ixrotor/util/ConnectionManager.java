/* Stand-in for the platform's connection manager: a new connection to the application's database. */
package com.ixrotor.util;

import com.runqian.mis2.util.DBAccess;

import java.sql.Connection;
import java.sql.SQLException;

public class ConnectionManager {
	public static Connection getCurrConnection() throws SQLException {
		return new DBAccess().getConnectionFromDBA();
	}
}
