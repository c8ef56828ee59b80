/*
 * Stand-in for the platform's tree-view factory: reads the tree-view SQL file treeview.properties
 * from the classpath. Its main does the tree-view tag's part and no more: it builds the parameters
 * from its arguments, asks ResTreeView for the nodes and prints each.
 */
package com.ixrotor.common.treeview;

import com.ixrotor.etl.action.rmres.util.ResTreeView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class TreeViewFactory {
	public static Properties getSqlMapByPropsFile() {
		Properties props = new Properties();
		try (InputStream is = TreeViewFactory.class.getResourceAsStream("/treeview.properties")) {
			props.load(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return props;
	}

	/** Arguments: connstr (user,password,driverClass,jdbcUrl), root (source or level_resId), onlyDir. */
	public static void main(String[] args) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("root", args.length > 1 ? args[1] : "source");
		params.put("rootsql", "resTree");
		params.put("srcId", "res");
		params.put("isMultiSelect", "false");
		params.put("customParams", new JSONObject().put("onlyDir", args.length > 2 ? args[2] : "false")
				.put("connstr", args[0]).toString());
		for (SynTreeNode node : new ResTreeView().getTreeNodes(params)) {
			System.out.println(node);
		}
	}
}
