/*
 * Opens a JDBC connection from a comma-separated description and keeps it until close is called.
 */
package com.ixrotor.etl.adapter;

import com.ixrotor.etl.iadapterInfo.ISourceAdapter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * 数据库适配器，描述格式：用户名,密码,驱动类,jdbcUrl
 */
public class DatabaseAdapter implements ISourceAdapter {

	private Connection connection;

	public void connect(String description) throws Exception {
		// The limit of four keeps commas inside the url. For example,
		// "sa,,org.h2.Driver,jdbc:h2:mem:x" gives the user sa, an empty password and the driver
		// org.h2.Driver.
		String[] desc = description.split(",", 4);
		Class.forName(desc[2]);
		connection = DriverManager.getConnection(desc[3], desc[0], desc[1]);
	}

	public Connection getConnection() {
		return connection;
	}

	public void close() {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
