package com.ixrotor.etl;

import com.ixrotor.common.util.Base64Util;
import com.ixrotor.etl.servlet.MisMoveServlet;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Test data: in-memory databases, an application folder with the seeded resources' files, and servlet calls. */
public class TestSupport {
	private static int count;

	/** A new in-memory database with the schema; keep the connection open while it is used. */
	public static String newDb() {
		return "jdbc:h2:mem:db" + (++count) + ";DB_CLOSE_DELAY=-1;MODE=MySQL;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
	}

	public static Connection connect(String url) throws SQLException {
		return DriverManager.getConnection(url, "sa", "");
	}

	/** A database seeded with seed.sql and an application folder holding the seeded files. */
	public static Connection seed(String url, File app) throws Exception {
		Connection conn = connect(url);
		conn.createStatement().execute("RUNSCRIPT FROM 'classpath:seed.sql'");
		write(app, "mis2/reportcenter/res/11.raq", "<report rows=\"1\" cols=\"1\"/>", "UTF-8");
		write(app, "mis2/dataManager/xml/ds1.sales.xml",
				"<dataset name=\"sales\" datasource=\"ds1\"><file>/mis2/dataManager/xml/ds1@sales.json</file></dataset>", "UTF-8");
		write(app, "mis2/dataManager/xml/ds1@sales.json", "{\"rows\":[[1,\"销售\"]]}", "UTF-8");
		write(app, "mis2/dataManager/xml/ds1.notes.xml",
				"<dataset name=\"notes\" datasource=\"ds1\"><file>/mis2/dataManager/xml/ds1.notes_txt.txt</file></dataset>", "UTF-8");
		write(app, "mis2/dataManager/xml/ds1.notes_txt.txt", "备注", "GBK");
		return conn;
	}

	public static void write(File dir, String path, String text, String charset) throws Exception {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(charset));
	}

	public static String read(File dir, String path, String charset) throws Exception {
		return new String(Files.readAllBytes(new File(dir, path).toPath()), charset);
	}

	/** A folder with the given id at the top of the tree. */
	public static void addFolder(Connection conn, int id) throws SQLException {
		conn.createStatement().execute("insert into t_res(res_id,res_fatherid,res_type,res_name,res_gradepath,res_server_path) values("
				+ id + ",0,256,'Target','','')");
	}

	/** The first column of each row, joined with ";". */
	public static String query(Connection conn, String sql) throws SQLException {
		ResultSet rs = conn.createStatement().executeQuery(sql);
		StringBuilder sb = new StringBuilder();
		while (rs.next()) {
			sb.append(sb.length() == 0 ? "" : ";").append(rs.getString(1));
		}
		return sb.toString();
	}

	/** ETL start arguments for a database adapter and a file adapter. */
	public static String dbAdapter(int type, String url) {
		return "db|" + type + "|com.ixrotor.etl.adapter.DatabaseAdapter|sa,,org.h2.Driver," + url;
	}

	public static String fileAdapter(int type, String root) {
		return "files|" + type + "|com.ixrotor.etl.adapter.ServerFileAdapter|" + root;
	}

	public static void useApp(File app, String dbUrl) {
		System.setProperty("app.path", app.getAbsolutePath());
		System.setProperty("db.url", dbUrl);
	}

	/** Posts to the servlet as the container does; every value but action and sameName is sent in Base64. */
	public static String post(String... nameValues) throws Exception {
		final Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < nameValues.length; i += 2) {
			boolean plain = nameValues[i].equals("action") || nameValues[i].equals("sameName");
			params.put(nameValues[i], plain ? nameValues[i + 1] : Base64Util.Base64Encode(nameValues[i + 1]));
		}
		StringWriter body = new StringWriter();
		final PrintWriter out = new PrintWriter(body);
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
				new Class[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getParameter") ? params.get(args[0]) : null);
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
				new Class[] { HttpServletResponse.class },
				(proxy, method, args) -> method.getName().equals("getWriter") ? out : null);
		new MisMoveServlet().doPost(request, response);
		return body.toString().trim();
	}
}
