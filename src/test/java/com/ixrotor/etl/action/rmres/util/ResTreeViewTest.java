/*
 * Checks that ResTreeView.getTreeNodes lists the top-level resources for the root "source" and a
 * folder's children for a root of the form level_resId, optionally folders only. The nodes helper
 * builds the parameter map that TreeViewFactory.main also builds, and compares the list's
 * toString, which joins each node's SynTreeNode string.
 */
package com.ixrotor.etl.action.rmres.util;

import static com.ixrotor.etl.TestSupport.*;
import static org.junit.Assert.*;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResTreeViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * connstr is four comma-separated fields: user, password, driver class and JDBC URL, here user
	 * sa with the H2 driver and the test database's url.
	 */
	private static String nodes(String url, String root, String onlyDir) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("root", root);
		params.put("rootsql", "resTree");
		params.put("srcId", "res");
		params.put("isMultiSelect", "false");
		params.put("customParams", "{\"onlyDir\":\"" + onlyDir + "\",\"connstr\":\"sa,,org.h2.Driver," + url + "\"}");
		return new ResTreeView().getTreeNodes(params).toString();
	}

	@Test
	public void listsTopLevelThenChildrenOptionallyFoldersOnly() throws Exception {
		String url = newDb();
		Connection conn = seed(url, tmp.getRoot());
		// Gives folder 10 a folder child (type 256) beside its leaf 11, so onlyDir can be seen to
		// drop the leaf.
		conn.createStatement().execute("insert into t_res(res_id,res_fatherid,res_type,res_name) values(12,10,256,'Archive')");
		assertEquals("[level 1  id 10  Sales folder  目录  (folder)]", nodes(url, "source", "false"));
		// Root "1_10" asks for the children of resource 10 at level 1, so they come back at level
		// 2: leaf 11 and folder 12.
		assertEquals("[level 2  id 11  Sales report  叶子节点, level 2  id 12  Archive  目录  (folder)]", nodes(url, "1_10", "false"));
		assertEquals("[level 2  id 12  Archive  目录  (folder)]", nodes(url, "1_10", "true"));
	}
}
