/*
 * Exports a dashboard resource to XML and imports it back into the database. On export, the
 * element built by the base class gains the t_dashboard and rt_dbd_res rows joined by res_id, one
 * rt_dbd_component table per placed component, and a full resource element for each component,
 * built through the facade. On import, modifyResElement renames the resource's files, draws a new
 * dashboard id from the T_Seq counter, rewrites the dbd_id and res_id references, and maps old
 * component ids to the new ids found on component res elements in the same document. rmResElement
 * and removeTageSystem then insert the rows through the inherited conn field. Connections are
 * cached in the params map under conn, inDbConn and outDbConn so later calls reuse them.
 */
package com.ixrotor.etl.action.rmres;

import com.runqian.mis2.sysmanage.resmanage.domain.ResInfo;
import com.runqian.mis2.util.DBAccess;
import com.ixrotor.common.log.Logger;
import com.ixrotor.etl.action.facade.RmResFacade;
import com.ixrotor.etl.action.rmres.util.DBUtils;
import com.ixrotor.etl.action.rmres.util.RmResUtil;
import com.ixrotor.util.ConnectionManager;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class RmResDbdPanel extends AbstractRmRes {
	/**
	 * Adds the dashboard tables and component resources to the element the base class builds;
	 * params must carry resInfo, which copyDBDpanel reads.
	 */
	public Element getResAsElement(Map params) {
		Element dbdpanelElement = super.getResAsElement(params);
		dbdpanelElement = copyDBDpanel(dbdpanelElement, params);
		return dbdpanelElement;
	}

	public Element modifyResElement(Element element, String newResId,
			String parentResId, String resGradePath, Map params) {
		element = super.modifyResElement(element, newResId, parentResId,
				resGradePath, params);
		List filePathList = element.selectNodes("filePath");
		String oldResId = element.attributeValue("id");
		for (int i = 0; i < filePathList.size(); i++) {
			Element filePathElement = (Element) filePathList.get(i);
			String resServerPath = filePathElement.getTextTrim();
			// Each listed file is renamed on disk by replacing every occurrence of the old
			// resource id in its name, e.g. old id 12 and new id 305 turn 12_a.dbd into 305_a.dbd;
			// replaceAll treats oldResId as a regular expression.
			setResPath(resServerPath, sourceReportmisDir);
			String newFileName = fileName.replaceAll(oldResId, newResId);
			File newFile = new File(localFileDir + newFileName);
			File oldFile = new File(localFileDir + fileName);
			oldFile.renameTo(newFile);
		}
		// Each call advances the t_dashboard.dbd_id counter in T_Seq, so the id is drawn once here
		// and reused for every table below.
		String newDbdId = getnewDBD_id(params);
		Element Dbd_IdElement = (Element) element
				.selectSingleNode("table[@name='t_dashboard']/dbd_id");
		String oldDbdId = Dbd_IdElement.getTextTrim();
		Dbd_IdElement.setText(newDbdId);
		Element res_pathElement = (Element) element
				.selectSingleNode("table[@name='t_res']/res_path");
		// The dashboard id is replaced as plain text inside res_path, e.g. a path containing /7/
		// with old id 7 and new id 42 becomes /42/.
		res_pathElement.setText(res_pathElement.getTextTrim().replaceAll(
				oldDbdId, newDbdId));
		Element rt_dbd_res_dbdIdElement = (Element) element
				.selectSingleNode("table[@name='rt_dbd_res']/dbd_id");
		Element rt_dbd_res_resIdElement = (Element) element
				.selectSingleNode("table[@name='rt_dbd_res']/res_id");
		rt_dbd_res_dbdIdElement.setText(newDbdId);
		rt_dbd_res_resIdElement.setText(newResId);
		List dbd_component = element.selectNodes("table[@name='rt_dbd_component']");
		// findMap keys each old component id to the component_id element that must receive the new
		// id.
		Map<String, Element> findMap = new HashMap<String, Element>();
		for (int i = 0; i < dbd_component.size(); i++) {
			Element dbd_componentElement = (Element) dbd_component.get(i);
			Element dbd_componentDbdIdElement = (Element) dbd_componentElement
					.selectSingleNode("dbd_id");
			dbd_componentDbdIdElement.setText(newDbdId);
			Element component_id_element = (Element) dbd_componentElement
					.selectSingleNode("component_id");
			// Entries already carrying oldComponentId were remapped on an earlier pass and are
			// left alone, so a repeated call does not map them twice.
			if (component_id_element.attribute("oldComponentId")==null) {
				String oldCid = component_id_element.getText();
				findMap.put(oldCid, component_id_element);
			}
		}
		// The search starts at the document root, so res elements anywhere in the document are
		// examined, including the component resources nested in this element.
		if (findMap.size()!=0) {
			setAllComponentId(element.getDocument().getRootElement().elements(),
					findMap);
		}
		return element;
	}

	/**
	 * Walks the element tree depth-first. For each res element with a t_component table whose
	 * component_id has an old_component_id attribute, it looks that old id up in findMap and
	 * writes the new id into the matching rt_dbd_component entry, tagging it with oldComponentId.
	 * For example, a component res with component_id 88 and old_component_id 17 turns findMap's
	 * entry for 17 into 88.
	 */
	private void setAllComponentId(List<Element> elementList, Map<String, Element> findMap) {
		for (int i = 0; i < elementList.size(); i++) {
			Element e = elementList.get(i);
			Element t_component = null;
			// Elements not named res are never matched, but their children are still visited by
			// the recursion below.
			if (!e.getName().equals("res")) {
			}else if ((t_component = (Element) e.selectSingleNode("table[@name='t_component']"))!=null) {
				Element component_id = null;
				if ((component_id = (Element) t_component.selectSingleNode("component_id"))!=null) {
					String old_component_id = null;
					String newCid = component_id.getText();
					if (component_id.attribute("old_component_id") != null) {
						if ((old_component_id = component_id.attribute(
								"old_component_id").getText()) != null) {
							Element findMapElement = null;
							if (( findMapElement = findMap.get(old_component_id))!=null) {
								findMapElement.setText(newCid);
								findMapElement.addAttribute("oldComponentId", old_component_id);
							}
						}
					} 
				}
			} 
			setAllComponentId(e.elements(),findMap);
		}
		
	}

	/**
	 * Runs after the base class has handled the resource row. It writes the dashboard, then its
	 * rt_dbd_res link, then each component placement, in that order, through the inherited conn.
	 * Any SQL failure is rethrown unchecked and stops the remaining inserts.
	 */
	public void rmResElement(Element element, Map params) {
		super.rmResElement(element, params);
		try {
			insertDashboard(conn, element);
			insertDashboardRes(conn, element);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		List<Element> rt_dbd_componentNodes = element
				.selectNodes("table[@name='rt_dbd_component']");
		for (int i = 0; i < rt_dbd_componentNodes.size(); i++) {
			Element rt_dbd_componentNode = rt_dbd_componentNodes.get(i);
			try {
				insertDashboardComponent(conn, rt_dbd_componentNode);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Binds the five t_dashboard fields from the element; if one of these children is absent,
	 * selectSingleNode returns null and the getText call throws NullPointerException.
	 */
	private void insertDashboard(Connection connection, Element element)
			throws SQLException {
		PreparedStatement ps = connection.prepareStatement("insert into t_dashboard "
				+ "(dbd_id,name,style,layout,reserved) values(?,?,?,?,?)");
		try {
			ps.setString(1, element.selectSingleNode("table[@name='t_dashboard']/dbd_id").getText());
			ps.setString(2, element.selectSingleNode("table[@name='t_dashboard']/name").getText());
			ps.setString(3, element.selectSingleNode("table[@name='t_dashboard']/style").getText());
			ps.setString(4, element.selectSingleNode("table[@name='t_dashboard']/layout").getText());
			ps.setString(5, element.selectSingleNode("table[@name='t_dashboard']/reserved").getText());
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * The paths table/res_id and table/dbd_id pick the first table child that has that field, in
	 * document order, so the value can come from a table other than rt_dbd_res. reserved is stored
	 * as a single space.
	 */
	private void insertDashboardRes(Connection connection, Element element)
			throws SQLException {
		PreparedStatement ps = connection.prepareStatement("insert into rt_dbd_res"
				+ "(res_id,dbd_id,reserved) values(?,?,' ')");
		try {
			ps.setString(1, element.selectSingleNode("table/res_id").getText());
			ps.setString(2, element.selectSingleNode("table/dbd_id").getText());
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	private void insertDashboardComponent(Connection connection, Element node)
			throws SQLException {
		// reserved is fixed to yes; the position and size columns compx, compy, compw and comph
		// are bound as strings.
		PreparedStatement ps = connection.prepareStatement("insert into rt_dbd_component "
				+ "(dbd_id,component_id,reserved,compx,compy,compw,comph) values(?,?,'yes',?,?,?,?)");
		try {
			ps.setString(1, node.selectSingleNode("dbd_id").getText());
			ps.setString(2, node.selectSingleNode("component_id").getText());
			ps.setString(3, node.selectSingleNode("compx").getText());
			ps.setString(4, node.selectSingleNode("compy").getText());
			ps.setString(5, node.selectSingleNode("compw").getText());
			ps.setString(6, node.selectSingleNode("comph").getText());
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * If no open connection is cached under conn, one is taken from ConnectionManager and stored
	 * back in the map. Query errors are only printed.
	 */
	public Element copyDBDpanel(Element element, Map map) {
		ResInfo ri = (ResInfo)map.get("resInfo");
		int res_id = ri.getResID();
		String sql = "select *  from t_dashboard,rt_dbd_res where t_dashboard.dbd_id=rt_dbd_res.dbd_id and rt_dbd_res.res_id='"
				+ res_id + "'";
		Connection conn = (Connection) map.get("conn");
		ResultSet rs = null;
		try {

			if (conn == null || conn.isClosed()) {
				conn = ConnectionManager.getCurrConnection();
				map.put("conn", conn);
			}
			rs = DBUtils.executeQuery(conn, sql);
			// Each joined row appends one t_dashboard table and one rt_dbd_res table.
			while (rs.next()) {
				element.add(getT_DBDElement(rs));
				element.add(getT_RES_DBDElement(rs));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtils.closeRs(rs);
		}

		List<Element> list = null;
		// Both follow-up lookups read dbd_id back from the t_dashboard child appended above, so
		// they must run after that loop.
		list = get_Rt_dbd_ComponentElement(element,map);
		for (int i = 0; i < list.size(); i++) {
			element.add(list.get(i));
		}
		// Each component id on the dashboard is turned into a full component resource element,
		// which is appended to this element.
		list = getComponentElement(getDBDcomponentID(element, map), map);

		for (int i = 0; i < list.size(); i++) {
			element.add(list.get(i));
		}
		return element;
	}

	/**
	 * Builds one literal insert per rt_dbd_component table, wrapping every value in single quotes
	 * and setting reserved to yes.
	 */
	private List<String> getSQLS(Element element) {
		List<String> sql_DBD = new ArrayList<String>();
		List<Element> nodes = element
				.selectNodes("table[@name='rt_dbd_component']");
		for (int i = 0; i < nodes.size(); i++) {
			Element node = nodes.get(i);
			String component_id = node.selectSingleNode("component_id")
					.getText();
			String insert = "insert into rt_dbd_component "
					+ "(dbd_id,component_id,reserved,compx,compy,compw,comph) values(" + "'"
					+ node.selectSingleNode("dbd_id").getText() + "'" + "," + "'" + component_id + "'" + "," + "'" + "yes"
					+ "'" + "," + "'" + node.selectSingleNode("compx").getText() + "'" + "," + "'"
					+ node.selectSingleNode("compy").getText() + "'" + "," + "'"
					+ node.selectSingleNode("compw").getText() + "'" + "," + "'"
					+ node.selectSingleNode("comph").getText() + "'" + ")";
			sql_DBD.add(insert);

		}
		return sql_DBD;

	}

	/**
	 * Returns the text of the first res/table/component_id whose old_component_id equals text, or
	 * an empty string when none matches.
	 */
	private String getNewcomponent_id(Element element, String text) {
		String rtnStr = "";
		Element newcomponent_idElement = (Element) element
				.selectSingleNode("res/table/component_id[@old_component_id='"
						+ text + "']");
		if (newcomponent_idElement != null) {
			rtnStr = newcomponent_idElement.getText();
		}
		return rtnStr;
	}

	private Element getT_RES_DBDElement(ResultSet rs) throws SQLException {
		Element T_RES_DBDTable = DocumentFactory.getInstance().createElement(
				"table");
		T_RES_DBDTable.addAttribute("name", "rt_dbd_res");
		T_RES_DBDTable = RmResUtil.addElementAndSetText(T_RES_DBDTable,
				"res_id", rs.getString("res_id"));
		T_RES_DBDTable = RmResUtil.addElementAndSetText(T_RES_DBDTable,
				"dbd_id", rs.getString("dbd_id"));
		T_RES_DBDTable = RmResUtil.addElementAndSetText(T_RES_DBDTable,
				"reserved", rs.getString("RESERVED"));
		return T_RES_DBDTable;
	}

	/**
	 * layout is stored as empty text when the column is null; the other columns are copied as
	 * returned.
	 */
	public Element getT_DBDElement(ResultSet rs) throws SQLException {
		Element T_DBDTable = DocumentFactory.getInstance()
				.createElement("table");
		T_DBDTable.addAttribute("name", "t_dashboard");
		T_DBDTable = RmResUtil.addElementAndSetText(T_DBDTable, "dbd_id", rs
				.getString("dbd_id"));
		T_DBDTable = RmResUtil.addElementAndSetText(T_DBDTable, "name", rs
				.getString("name"));
		T_DBDTable = RmResUtil.addElementAndSetText(T_DBDTable, "style", rs
				.getString("style"));
		T_DBDTable = RmResUtil.addElementAndSetText(T_DBDTable, "layout", rs
				.getString("layout")==null?"":rs.getString("layout"));
		T_DBDTable = RmResUtil.addElementAndSetText(T_DBDTable, "reserved", rs
				.getString("RESERVED"));
		return T_DBDTable;
	}

	/**
	 * Reuses the outDbConn connection or opens one through DBAccess and caches it in paramsMap. On
	 * SQLException the trace is printed and null is returned.
	 */
	public String getnewDBD_id(Map paramsMap) {
		Connection outDbConn = (Connection) paramsMap.get("outDbConn");
		String newDBDID = null;
		try {
			if (outDbConn == null || outDbConn.isClosed()) {
				outDbConn = new DBAccess().getConnectionFromDBA();
				paramsMap.put("outDbConn", outDbConn);
			}
			newDBDID = createPrimaryKey(outDbConn, "t_dashboard.dbd_id", 1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		Logger.debug("最新的DBDID" + newDBDID);
		return newDBDID;
	}

	/**
	 * Reads the named counter's last value from T_Seq. It stores last+step as the new last value
	 * and the old value as the start, then returns old+1. For example, with Seq_LastSeq 41 and
	 * step 1, the row becomes 42 with start 41, and 42 is returned. With no row it returns the
	 * empty string and updates nothing; a non-numeric value throws NumberFormatException.
	 */
	public static String createPrimaryKey(Connection conn, String key, int step)
			throws SQLException {
		String getSeqSql = "select Seq_LastSeq from T_Seq where Seq_ID='" + key
				+ "'";
		ResultSet rs = null;
		String value = "";
		try {
			rs = DBUtils.executeQuery(conn, getSeqSql);
			if (rs.next()) {
				value = rs.getString(1);

				String updateSeqSql = "update t_seq set Seq_LastSeq ='"
						+ (Integer.parseInt(value) + step)
						+ "',Seq_StartSeq='" + value + "' where Seq_ID='" + key
						+ "'";
				DBUtils.executeUpdate(conn, updateSeqSql);
				value = String.valueOf(Integer.parseInt(value) + 1);
			}
		} finally {
			DBUtils.closeRs(rs);
		}
		return value;
	}


	/**
	 * Lists the ids of the components placed on the dashboard whose id comes from the t_dashboard
	 * child. It uses the inDbConn connection, opening and caching one if needed. On error the
	 * trace is printed and the ids read so far are returned.
	 */
	public List getDBDcomponentID(Element element, Map map) {

		List<String> component_idList = new ArrayList<String>();
		String DBDid = element.selectSingleNode(
				"table[@name='t_dashboard']/dbd_id").getText();
		String Idsql = "select * from t_component,rt_dbd_component where t_component.component_id=rt_dbd_component.component_id and rt_dbd_component.dbd_id='"+DBDid+"'";
		Connection conn = (Connection) map.get("inDbConn");
		ResultSet rs = null;
		try {
			if(conn==null||conn.isClosed()){
				conn = new DBAccess().getConnectionFromDBA();
				map.put("inDbConn", conn);
			}
			rs = DBUtils.executeQuery(conn, Idsql);
			while (rs.next()) {
				component_idList.add(rs.getString("component_id"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return component_idList;
	}

	/**
	 * When several rows match, the last one read wins; null is returned when none match.
	 */
	public String getDBDcomponent_res_id(String component_id, Map params) {
		String res_id_sql = "select t_res.res_id from t_res,rt_component_res"+
		               " where t_res.res_id=rt_component_res.res_id"+
		               " and rt_component_res.component_id='"+component_id+"'";
		Connection conn = (Connection) params.get("inDbConn");

		String res_id = null;
		ResultSet rs = null;
		try {
			if (conn == null || conn.isClosed()) {
				conn = new DBAccess().getConnectionFromDBA();
				params.put("inDbConn", conn);
			}
			rs = DBUtils.executeQuery(conn, res_id_sql);
			while (rs.next()) {
				res_id = rs.getString("res_id");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res_id;
	}

	/**
	 * Builds one component element per id, in the order given.
	 */
	public List<Element> getComponentElement(List component_id, Map params) {
		List component_Element = new ArrayList();
		for (int i = 0; i < component_id.size(); i++) {
			String res_id = getDBDcomponent_res_id(component_id.get(i)
					.toString(), params);
			component_Element.add(getComponent(res_id, params));
		}
		return component_Element;
	}


	/**
	 * Loads the t_res row into a ResInfo and replaces resInfo in params with it, then lets the
	 * facade build the element. After this call params no longer holds the dashboard's ResInfo. On
	 * SQLException the facade still runs with whatever resInfo params holds.
	 */
	public Element getComponent(String res_id, Map params) {
		String sql = "select * from t_res where res_id='" + res_id + "'";
		Connection conn = (Connection) params.get("conn");
		Statement stmt = null;
		ResultSet rs = null;
		try {
			if (conn == null || conn.isClosed()) {
				conn = ConnectionManager.getCurrConnection();
			}
			rs = DBUtils.executeQuery(conn, sql);
			RmResDbdComponent DBD = new RmResDbdComponent();
			ResInfo ri = DBD.getResInfo(rs);
			params.remove("resInfo");
			params.put("resInfo",ri);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return RmResFacade.getRes(params);
	}

	/**
	 * Literal-SQL counterpart of insertDashboard, with each value wrapped in single quotes.
	 */
	public String insertIntoT_DBD(Element element) {
		String insertInto_DBD = "insert into t_dashboard "
				+ "(dbd_id,name,style,layout,reserved) values(" + "'"
				+ element.selectSingleNode("table[@name='t_dashboard']/dbd_id")
						.getText()
				+ "'"
				+ ","
				+ "'"
				+ element
						.selectSingleNode("table[@name='t_dashboard']/name")
						.getText()
				+ "'"
				+ ","
				+ "'"
				+ element.selectSingleNode("table[@name='t_dashboard']/style")
						.getText()
				+ "'"
				+ ","
				+ "'"
				+ element.selectSingleNode("table[@name='t_dashboard']/layout")
						.getText()
				+ "'"
				+ ","
				+ "'"
				+ element.selectSingleNode("table[@name='t_dashboard']/reserved")
						.getText() + "'" + ")";
		return insertInto_DBD;
	}

	/**
	 * Literal-SQL counterpart of insertDashboardRes, with reserved as a quoted single space.
	 */
	public String insertInto_rt_dbd_res(Element element) {
		String insert = "insert into rt_dbd_res"
				+ "(res_id,dbd_id,reserved) values(" + "'"
				+ element.selectSingleNode("table/res_id").getText() + "'"
				+ "," + "'" + element.selectSingleNode("table/dbd_id").getText()
				+ "'" + "," + "'" + " " + "'" + ")";
		return insert;
	}

	/**
	 * Produces the same statements as getSQLS, one per rt_dbd_component table.
	 */
	public List<String> insertIntort_dbd_component(Element element) {

		List<String> sql_DBD = new ArrayList<String>();
		List<Element> nodes = element
				.selectNodes("table[@name='rt_dbd_component']");
		for (int i = 0; i < nodes.size(); i++) {
			String insert = "insert into rt_dbd_component "
					+ "(dbd_id,component_id,reserved,compx,compy,compw,comph) values(" + "'"
					+ nodes.get(i).selectSingleNode("dbd_id").getText() + "'"
					+ "," + "'"
					+ nodes.get(i).selectSingleNode("component_id").getText()
					+ "'" + "," + "'" + "yes" + "'" + "," + "'"

					+ nodes.get(i).selectSingleNode("compx").getText() + "'"
					+ "," + "'"
					+ nodes.get(i).selectSingleNode("compy").getText() + "'"
					+ "," + "'"

					+ nodes.get(i).selectSingleNode("compw").getText() + "'"
					+ "," + "'"
					+ nodes.get(i).selectSingleNode("comph").getText() + "'"
					+ ")";

			sql_DBD.add(insert);

		}
		return sql_DBD;

	}

	/**
	 * Returns the element unchanged.
	 */
	public Element returnNewDBDId(Element element, Map params) {
		return element;
	}


	/**
	 * Uses conn from params or, when that is absent or closed, a DBAccess connection that is not
	 * cached back. Each joined row becomes one rt_dbd_component table.
	 */
	public List<Element> get_Rt_dbd_ComponentElement(Element element, Map params) {

		List<Element> rt_dbd_componentList = new ArrayList<Element>();
		String DBDid = element.selectSingleNode(
				"table[@name='t_dashboard']/dbd_id").getText();
		String Idsql = "select * from t_component,rt_dbd_component where t_component.component_id=rt_dbd_component.component_id and rt_dbd_component.dbd_id='"+DBDid+"'";

		Connection conn = (Connection) params.get("conn");
		Statement stmt = null;
		ResultSet rs = null;
		try {
			if (conn == null||conn.isClosed()) {
				conn = new DBAccess().getConnectionFromDBA();
			}
			stmt = conn.createStatement();
			rs = stmt.executeQuery(Idsql);
			while (rs.next()) {
				rt_dbd_componentList.add(getdataElemnt(rs));

			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DBUtils.closeStmt(stmt);
		}
		return rt_dbd_componentList;
	}

	/**
	 * reserved is not copied; the inserts always supply yes.
	 */
	public Element getdataElemnt(ResultSet rs) throws SQLException {
		Element T_DBDTable = DocumentFactory.getInstance()
				.createElement("table");
		T_DBDTable.addAttribute("name", "rt_dbd_component");
		T_DBDTable = RmResUtil.addElementAndSetText(T_DBDTable, "dbd_id", rs
				.getString("dbd_id"));
		T_DBDTable = RmResUtil.addElementAndSetText(T_DBDTable, "component_id",
				rs.getString("component_id"));
		T_DBDTable = RmResUtil.addElementAndSetText(T_DBDTable, "compx", rs
				.getString("compx"));
		T_DBDTable = RmResUtil.addElementAndSetText(T_DBDTable, "compy", rs
				.getString("compy"));
		T_DBDTable = RmResUtil.addElementAndSetText(T_DBDTable, "compw", rs
				.getString("compw"));
		T_DBDTable = RmResUtil.addElementAndSetText(T_DBDTable, "comph", rs
				.getString("comph"));
		return T_DBDTable;
	}

	/**
	 * Gives each rt_dbd_component placement a fresh id from the t_component.component_id counter,
	 * one counter step per placement in document order.
	 */
	public Element getnewcomponent_id(Element element, Map params) {
		List<Element> list = element
				.selectNodes("table[@name='rt_dbd_component']/component_id");
		for (int i = 0; i < list.size(); i++) {
			list.get(i).setText(getNewcomponentID(params, i).trim());
		}
		return element;

	}

	/**
	 * Draws the next t_component.component_id value; the index i does not affect the result. On
	 * SQLException the result is null, which makes the trim call in getnewcomponent_id throw.
	 */
	public String getNewcomponentID(Map paramsMap, int i) {
		Connection outDbConn = (Connection) paramsMap.get("outDbConn");
		String newcomponentID = null;
		try {
			if (outDbConn == null || outDbConn.isClosed()) {
				outDbConn = new DBAccess().getConnectionFromDBA();
				paramsMap.put("outDbConn", outDbConn);
			}
			newcomponentID = createPrimaryKey(outDbConn,
					"t_component.component_id", 1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return newcomponentID;
	}


	/**
	 * Reads the counter as createPrimaryKey does but leaves T_Seq unchanged. It returns last+step
	 * as a string, or "0" when the key has no row.
	 */
	public static String createPrimary(Connection conn, String key, int step)
			throws SQLException {
		String getSeqSql = "select Seq_LastSeq from T_Seq where Seq_ID='" + key
				+ "'";

		ResultSet rs = null;
		String value = "";
		int component_id = 0;
		try {
			rs = DBUtils.executeQuery(conn, getSeqSql);
			if (rs.next()) {

				value = rs.getString(1);
				component_id = Integer.parseInt(value) + step;
			}
		} finally {
			DBUtils.closeRs(rs);
		}
		Logger.debug("component_id" + component_id);
		return component_id + "";
	}

	/**
	 * Import path that assigns new component ids but keeps dbd_id as is. initParams runs first,
	 * before the inserts use the inherited conn; any SQL failure is rethrown unchecked.
	 */
	public void removeTageSystem(Element element, Map params) {
		initParams(params);
		element = returnNewDBDId(element, params);
		element = getnewcomponent_id(element, params);
		
		List<Element> rt_dbd_component = element
				.selectNodes("table[@name='rt_dbd_component']");

		try {
			insertDashboard(conn, element);
			insertDashboardRes(conn, element);
			for (int i = 0; i < rt_dbd_component.size(); i++) {
				insertDashboardComponent(conn, rt_dbd_component.get(i));
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
