/*
 * Stand-in for the report engine's report definition (.raq): rows, columns, cells, background
 * picture and sub-reports, as read and written by the stand-in ReportUtils.
 */
package com.runqian.report4.model;

import com.runqian.report4.usermodel.BackGraphConfig;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.SubReportMetaData;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public class ReportDefine {
	private int rowCount;
	private int colCount;
	private final Map<String, INormalCell> cells = new HashMap<String, INormalCell>();
	private BackGraphConfig backGraphConfig;
	private SubReportMetaData subReportMetaData;

	public int getRowCount() {
		return rowCount;
	}

	public int getColCount() {
		return colCount;
	}

	/** Every cell in range answers; one the file does not describe is a plain empty cell. */
	public INormalCell getCell(int row, short col) {
		String key = row + "," + col;
		if (!cells.containsKey(key)) {
			cells.put(key, new INormalCell());
		}
		return cells.get(key);
	}

	public BackGraphConfig getBackGraphConfig() {
		return backGraphConfig;
	}

	public SubReportMetaData getSubReportMetaData() {
		return subReportMetaData;
	}

	public void readXml(Element root) {
		rowCount = Integer.parseInt(root.attributeValue("rows"));
		colCount = Integer.parseInt(root.attributeValue("cols"));
		Element back = root.element("backGraph");
		if (back != null) {
			backGraphConfig = new BackGraphConfig();
			backGraphConfig.setURLOrClassName(back.attributeValue("url"));
		}
		if (root.element("subReport") != null) {
			subReportMetaData = SubReportMetaData.read(root);
		}
		for (Object o : root.elements("cell")) {
			Element e = (Element) o;
			cells.put(e.attributeValue("row") + "," + e.attributeValue("col"), INormalCell.read(e));
		}
	}

	public void writeXml(Element root) {
		root.addAttribute("rows", String.valueOf(rowCount)).addAttribute("cols", String.valueOf(colCount));
		if (backGraphConfig != null) {
			root.addElement("backGraph").addAttribute("url", backGraphConfig.getURLOrClassName());
		}
		if (subReportMetaData != null) {
			subReportMetaData.write(root);
		}
		for (Map.Entry<String, INormalCell> entry : cells.entrySet()) {
			String[] rc = entry.getKey().split(",");
			entry.getValue().write(root.addElement("cell").addAttribute("row", rc[0]).addAttribute("col", rc[1]));
		}
	}
}
