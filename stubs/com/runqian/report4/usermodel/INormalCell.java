/* Stand-in for the report engine's cell: type (-63 picture, -61 graph), value, merged area, graph settings. */
package com.runqian.report4.usermodel;

import com.runqian.report4.usermodel.graph.GraphProperty;

import org.dom4j.Element;

public class INormalCell {
	private byte cellType;
	private Object value;
	private Area mergedArea;
	private GraphProperty graphProperty;
	private CellGraphConfig cellGraphConfig;

	public byte getCellType() {
		return cellType;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public boolean isMerged() {
		return mergedArea != null;
	}

	public Area getMergedArea() {
		return mergedArea;
	}

	public GraphProperty getGraphProperty() {
		return graphProperty;
	}

	public void setGraphProperty(GraphProperty graphProperty) {
		this.graphProperty = graphProperty;
	}

	public CellGraphConfig getCellGraphConfig() {
		return cellGraphConfig;
	}

	public static INormalCell read(Element e) {
		INormalCell cell = new INormalCell();
		cell.cellType = Byte.parseByte(e.attributeValue("type", "0"));
		cell.value = e.attributeValue("value");
		String merged = e.attributeValue("merged");
		if (merged != null) {
			String[] a = merged.split(",");
			cell.mergedArea = new Area(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
		}
		if (e.attributeValue("graphParam") != null) {
			cell.graphProperty = new GraphProperty();
			cell.graphProperty.setCustomParam(e.attributeValue("graphParam"));
		}
		if (e.attributeValue("graphType") != null) {
			cell.cellGraphConfig = new CellGraphConfig(Byte.parseByte(e.attributeValue("graphType")));
			cell.cellGraphConfig.setURLOrClassName(e.attributeValue("graphUrl"));
		}
		return cell;
	}

	public void write(Element e) {
		e.addAttribute("type", String.valueOf(cellType));
		if (value != null) {
			e.addAttribute("value", String.valueOf(value));
		}
		if (mergedArea != null) {
			e.addAttribute("merged", mergedArea.toString());
		}
		if (graphProperty != null) {
			e.addAttribute("graphParam", graphProperty.getCustomParam());
		}
		if (cellGraphConfig != null) {
			e.addAttribute("graphType", String.valueOf(cellGraphConfig.getType()));
			e.addAttribute("graphUrl", cellGraphConfig.getURLOrClassName());
		}
	}
}
