/*
 * Copies metadata rows for datasets, dataset aliases and datasources between a JDBC database,
 * dom4j XML elements and parameterised insert statements. The getT_* methods read one row by key
 * into a bean. The get*TableElement methods turn a bean into an element with one text child per
 * column, and the get*TableModle methods read those children back into a bean. Each getInsertSQL
 * has a matching getInsertValues whose array order follows that statement's placeholders, so the
 * two must be changed together.
 */
package com.ixrotor.etl.action.rmres.util;

import com.ixrotor.common.log.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class RmDataUtil {

	/**
	 * A bean is returned even when no row matches, and its fields then keep the bean's defaults.
	 * If several rows match, each pass overwrites the fields, so the last row wins. Closing the
	 * statement also closes its ResultSet under JDBC.
	 */
	public static T_dataset getT_dataset(Connection con, String dataset_name) throws SQLException {
		String sql = "select * from t_dataset where dataset_name=?";
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, dataset_name);
		ResultSet rs = ps.executeQuery();
		T_dataset t_dataset = new T_dataset();
		while (rs.next()) {
			t_dataset.setDataset_name(rs.getString("dataset_name"));
			// The datasource_name column is stored through the Dataresource_name accessor, and the
			// element and insert builders read it back through getDataresource_name.
			t_dataset.setDataresource_name(rs.getString("datasource_name"));
			t_dataset.setDataset_config_file(rs.getString("dataset_config_file"));
			t_dataset.setType(rs.getString("type"));
			t_dataset.setUpdate_time(rs.getString("update_time"));
			t_dataset.setSys_back1(rs.getString("sys_back1"));
			t_dataset.setSys_back2(rs.getString("sys_back2"));
			t_dataset.setSys_back3(rs.getString("sys_back3"));
		}
		ps.close();
		return t_dataset;
	}

	public static T_alias_dataset getT_Alias_Dataset(Connection con, String dataset_name, String dataSourceName, String code)
			throws SQLException {
		// The bind order is datasource_name, a_name, dataset_name, which differs from the
		// parameter order; the code argument fills a_name.
		String sql = "select *  from t_alias_dataset where datasource_name=? and a_name=? and dataset_name=?";
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, dataSourceName);
		ps.setString(2, code);
		ps.setString(3, dataset_name);
		ResultSet rs = ps.executeQuery();
		T_alias_dataset t_alias_dataset = new T_alias_dataset();
		while (rs.next()) {
			t_alias_dataset.setDataset_name(rs.getString("dataset_name"));
			t_alias_dataset.setDatasource_name(rs.getString("datasource_name"));
			t_alias_dataset.setA_name(rs.getString("a_name"));
			t_alias_dataset.setAlias(rs.getString("alias"));
			t_alias_dataset.setSys_back1(rs.getString("sys_back1"));
			t_alias_dataset.setSys_back2(rs.getString("sys_back2"));
			t_alias_dataset.setSys_back3(rs.getString("sys_back3"));
		}
		ps.close();
		return t_alias_dataset;
	}

	/**
	 * Follows the same lookup pattern as getT_dataset, keyed on the name column, with the same
	 * empty-bean and last-row-wins behaviour.
	 */
	public static T_datasource getT_datasource(Connection con, String datasourceName) throws SQLException {
		String sql = "select * from t_datasource where name=?";
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, datasourceName);
		ResultSet rs = ps.executeQuery();
		T_datasource t_datasource = new T_datasource();
		while (rs.next()) {
			t_datasource.setName(rs.getString("name"));
			t_datasource.setConfig(rs.getString("config"));
			t_datasource.setUpdate_time(rs.getString("update_time"));
			t_datasource.setSys_back1(rs.getString("sys_back1"));
			t_datasource.setSys_back2(rs.getString("sys_back2"));
			t_datasource.setSys_back3(rs.getString("sys_back3"));
		}
		ps.close();
		return t_datasource;
	}

	/**
	 * Appending "" turns a null field into the text "null" rather than empty text. For example, a
	 * null type becomes "null" + "" = "null", and getDatasetTableModle then reads back the string
	 * "null", not null. The name attribute repeats dataset_name.
	 */
	public static Element getDatasetTableElement(T_dataset t_dataset) {
		Element datasetTable = DocumentFactory.getInstance().createElement("dataset");
		datasetTable.addAttribute("name", t_dataset.getDataset_name());
		datasetTable = addElementAndSetText(datasetTable, "dataset_name", t_dataset.getDataset_name() + "");
		datasetTable = addElementAndSetText(datasetTable, "datasource_name", t_dataset.getDataresource_name() + "");
		datasetTable = addElementAndSetText(datasetTable, "type", t_dataset.getType() + "");
		datasetTable = addElementAndSetText(datasetTable, "dataset_config_file", t_dataset.getDataset_config_file() + "");
		datasetTable = addElementAndSetText(datasetTable, "update_time", t_dataset.getUpdate_time() + "");
		datasetTable = addElementAndSetText(datasetTable, "sys_back1", t_dataset.getSys_back1() + "");
		datasetTable = addElementAndSetText(datasetTable, "sys_back2", t_dataset.getSys_back2() + "");
		datasetTable = addElementAndSetText(datasetTable, "sys_back3", t_dataset.getSys_back3() + "");
		return datasetTable;
	}

	/**
	 * Every child element must be present: dom4j's element(name) returns null for a missing child,
	 * so getTextTrim would throw a NullPointerException. Text is trimmed, so surrounding
	 * whitespace is lost.
	 */
	public static T_dataset getDatasetTableModle(Element t_datasetElement) {
		T_dataset dataset = new T_dataset();
		dataset.setDataset_name(t_datasetElement.element("dataset_name").getTextTrim());
		dataset.setDataresource_name(t_datasetElement.element("datasource_name").getTextTrim());
		dataset.setType(t_datasetElement.element("type").getTextTrim());
		dataset.setDataset_config_file(t_datasetElement.element("dataset_config_file").getTextTrim());
		dataset.setUpdate_time(t_datasetElement.element("update_time").getTextTrim());
		dataset.setSys_back1(t_datasetElement.element("sys_back1").getTextTrim());
		dataset.setSys_back2(t_datasetElement.element("sys_back2").getTextTrim());
		dataset.setSys_back3(t_datasetElement.element("sys_back3").getTextTrim());
		return dataset;
	}

	/**
	 * Reads an alias element child by child under the same rule: each named child must exist, and
	 * its text is trimmed.
	 */
	public static T_alias_dataset getAliasDatasetTableModle(Element t_alias_datasetElement) {
		T_alias_dataset alias = new T_alias_dataset();
		alias.setDataset_name(t_alias_datasetElement.element("dataset_name").getTextTrim());
		alias.setDatasource_name(t_alias_datasetElement.element("datasource_name").getTextTrim());
		alias.setA_name(t_alias_datasetElement.element("a_name").getTextTrim());
		alias.setAlias(t_alias_datasetElement.element("alias").getTextTrim());
		alias.setSys_back1(t_alias_datasetElement.element("sys_back1").getTextTrim());
		alias.setSys_back2(t_alias_datasetElement.element("sys_back2").getTextTrim());
		alias.setSys_back3(t_alias_datasetElement.element("sys_back3").getTextTrim());
		return alias;
	}

	/**
	 * The column order here (name, datasource, type, config file, update time, three sys_back
	 * fields) must match the array built by getInsertValues(T_dataset).
	 */
	public static String getInsertSQL(T_dataset dataset) {
		String sql = "insert into t_dataset(dataset_name,datasource_name,type,dataset_config_file,update_time,sys_back1,sys_back2,sys_back3) values(?,?,?,?,?,?,?,?)";
		Logger.debug(sql);
		return sql;
	}

	/** getInsertSQL(dataset)中各参数的值 */
	public static Object[] getInsertValues(T_dataset dataset) {
		// Index i of this array binds placeholder i+1 of the statement above, so an entry moved
		// here has to move there too.
		return new Object[] { dataset.getDataset_name(), dataset.getDataresource_name(), dataset.getType(),
				dataset.getDataset_config_file(), dataset.getUpdate_time(), dataset.getSys_back1(),
				dataset.getSys_back2(), dataset.getSys_back3() };
	}

	public static String getInsertSQL(T_alias_dataset alias) {

		// The column order starts with a_name, not dataset_name, and
		// getInsertValues(T_alias_dataset) follows that order.
		String sql = "insert into t_alias_dataset(a_name,datasource_name,dataset_name,alias,sys_back1,sys_back2,sys_back3) values(?,?,?,?,?,?,?)";
		Logger.debug(sql);
		return sql;
	}

	/** getInsertSQL(alias)中各参数的值 */
	public static Object[] getInsertValues(T_alias_dataset alias) {
		return new Object[] { alias.getA_name(), alias.getDatasource_name(), alias.getDataset_name(),
				alias.getAlias(), alias.getSys_back1(), alias.getSys_back2(), alias.getSys_back3() };
	}

	/**
	 * Only the sys_back fields get + "". A null name, config or update_time therefore becomes
	 * empty text through addElementAndSetText, while a null sys_back becomes "null". No name
	 * attribute is added here.
	 */
	public static Element getDatasourceTableElement(T_datasource t_datasource) {
		Element datasourceTable = DocumentFactory.getInstance().createElement("datasource");
		datasourceTable = addElementAndSetText(datasourceTable, "name", t_datasource.getName());
		datasourceTable = addElementAndSetText(datasourceTable, "config", t_datasource.getConfig());
		datasourceTable = addElementAndSetText(datasourceTable, "update_time", t_datasource.getUpdate_time());
		datasourceTable = addElementAndSetText(datasourceTable, "sys_back1", t_datasource.getSys_back1() + "");
		datasourceTable = addElementAndSetText(datasourceTable, "sys_back2", t_datasource.getSys_back2() + "");
		datasourceTable = addElementAndSetText(datasourceTable, "sys_back3", t_datasource.getSys_back3() + "");
		return datasourceTable;
	}

	/**
	 * Each of the six children must exist, or the call on the missing element throws a
	 * NullPointerException. All values come back trimmed.
	 */
	public static T_datasource getDatasourceTableModle(Element datasourceElement) {
		T_datasource datasource = new T_datasource();
		datasource.setName(datasourceElement.element("name").getTextTrim());
		datasource.setConfig(datasourceElement.element("config").getTextTrim());
		datasource.setUpdate_time(datasourceElement.element("update_time").getTextTrim());
		datasource.setSys_back1(datasourceElement.element("sys_back1").getTextTrim());
		datasource.setSys_back2(datasourceElement.element("sys_back2").getTextTrim());
		datasource.setSys_back3(datasourceElement.element("sys_back3").getTextTrim());
		return datasource;
	}

	public static String getInsertSQL(T_datasource datasource) {
		// The six placeholders line up with getInsertValues(T_datasource): name, config,
		// update_time, then the three sys_back fields.
		String sql = "insert into t_datasource(name,config,update_time,sys_back1,sys_back2,sys_back3) values(?,?,?,?,?,?)";
		Logger.debug(sql);
		return sql;
	}

	/** getInsertSQL(datasource)中各参数的值 */
	public static Object[] getInsertValues(T_datasource datasource) {
		return new Object[] { datasource.getName(), datasource.getConfig(), datasource.getUpdate_time(),
				datasource.getSys_back1(), datasource.getSys_back2(), datasource.getSys_back3() };
	}

	/**
	 *将字符串节点插入xml
	 *<element>text</element>
	 */
	public static Element addElementAndSetText(Element parentElement, String elementName, String text) {
		// A null text becomes an empty element, so the caller never gets a null-text node.
		if (text == null) {
			text = "";
		}
		Element element = parentElement.addElement(elementName);
		element.setText(text);
		// The parent is returned, not the new child, which is why callers assign the result back
		// to their parent variable and keep adding siblings.
		return parentElement;
	}

}
