/*
 * Supplies one level of a resource tree on demand. getTreeNodes reads root, rootsql, srcId,
 * customParams and isMultiSelect from the request map. It parses customParams as JSON for onlyDir
 * and a comma-separated connection string, picks the SQL, opens its own JDBC connection, and turns
 * each row into a SynTreeNode. A root of "source" means the top level, whose SQL is looked up by
 * name in the tree view properties. Any other root has the form "level_parentId", and that
 * parent's children are listed one level deeper.
 */
package com.ixrotor.etl.action.rmres.util;

import com.ixrotor.common.treeview.ITreeView;
import com.ixrotor.common.treeview.SynTree;
import com.ixrotor.common.treeview.SynTreeNode;
import com.ixrotor.common.treeview.TreeViewFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 【功能描述】：基于MIS2.0同步定制的树形选择器。 <br>
 * 
 */
public class ResTreeView implements ITreeView {

	private String customParams;// 标签的自定义参数(JSON)，包括onlyDir和数据库连接串connstr

	private Map params;

	private String isMultiSelect;

	private String root;

	private String rootsql;

	private String srcId;

	private String sql;

	private void initParam(Map paramMap) {
		this.params = paramMap;
		// A missing key throws NullPointerException from toString before any query runs.
		this.root = paramMap.get("root").toString();
		this.rootsql = paramMap.get("rootsql").toString();
		this.srcId = paramMap.get("srcId").toString();
		this.customParams = paramMap.get("customParams").toString();
		this.isMultiSelect = paramMap.get("isMultiSelect").toString();
	}

	private String initSQL(String onlyDir) {
		this.sql = "";
		if ("source".equals(root)) {// 取根节点 的 sql
			Properties props = TreeViewFactory.getSqlMapByPropsFile();
			sql = props.getProperty(rootsql);
		} else {
			 sql = "select res_id, res_name, res_type from t_res  where res_fatherid = ?";
			//增加只选择目录的配置
			if("true".equals(onlyDir)){
				// 256 is the ResType.DIRECTORY code, so onlyDir limits the children to
				// directories.
				sql	+= " and res_type=256";
			}
		}
		return sql;
	}

	/**
	 * 获得形选择器选中的节点对应的树形选择器
	 * 
	 * @param paramMap
	 *            Map 各种参数
	 * @return List<SynTreeNode>树形选择器节点
	 */
	public java.util.List<SynTreeNode> getTreeNodes(java.util.Map paramMap) {
		initParam(paramMap);
		String sql = "";
		String url = "";
		String driver = "";
		String username = "";
		String pass = "";
		String onlyDir = "false";
		try {
			JSONObject jsonObj = new JSONObject(this.customParams);
			onlyDir = jsonObj.getString("onlyDir");
			sql = this.initSQL(onlyDir);
			String connStr = jsonObj.getString("connstr");
			// The connection string is read as username, password, driver, url; fewer than four
			// parts throws ArrayIndexOutOfBoundsException, which this catch does not handle.
			String[] connArr = connStr.split(",");
			username = connArr[0];
			pass = connArr[1];
			driver = connArr[2];
			url = connArr[3];

		} catch (JSONException e1) {
			// After a JSON error the driver stays "", so Class.forName fails below and an empty
			// list is returned.
			e1.printStackTrace();
		}

		int currLevel = 1;
		if ("source".equals(this.root)) {
			currLevel = 1;
		} else {
			// Root "2_abc" gives level 3 and parent id "abc"; the top level is 1.
			currLevel = Integer.parseInt(this.root.substring(0, this.root
					.indexOf("_")))
					+ 1;
		}
		Connection con = null;
		PreparedStatement psmt = null;
		ResultSet rs = null;
		List nodes = new ArrayList();
		try {
			Class.forName(driver);
			con = DriverManager.getConnection(url, username, pass);
			psmt = con.prepareStatement(sql);
			// The SQL for the top level gets no bound parameter, so the properties entry must have
			// no placeholder.
			if (!"source".equals(this.root)) {
				String colid = this.root.substring(this.root.indexOf("_") + 1);
				psmt.setString(1, colid);
			}
			rs = psmt.executeQuery();

			SynTree st = new SynTree();
			st.setMultiSelect("true".equals(this.isMultiSelect));
			st.setSrcId(this.srcId);

			while (rs.next()) {
				SynTreeNode stn = new SynTreeNode(st);
				// Column 3 is res_type compared as text with "256"; directories are marked as
				// having children and labelled 目录.
				stn.setHasChildren(String.valueOf(ResType.DIRECTORY).equals(rs.getString(3)));
				stn.setNodeLevel(currLevel);
				stn.setId(rs.getString(1));
				stn.setText(rs.getString(2));
				stn.setDispHtml("<>");
				stn.setTreeType("res");// 树的根级类型，在客户端转发协议
				stn.setResType((String.valueOf(ResType.DIRECTORY).equals(rs.getString(3)) ? "目录" : "叶子节点"));
				nodes.add(stn);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (psmt != null)
					psmt.close();
				if (con != null)
					con.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return nodes;
	}

}
