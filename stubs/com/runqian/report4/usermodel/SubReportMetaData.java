/* Stand-in for the report engine's list of sub-reports; reads and writes them as subReport elements. */
package com.runqian.report4.usermodel;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class SubReportMetaData {
	private final List<SubReportConfig> configs = new ArrayList<SubReportConfig>();

	public int getSubReportCount() {
		return configs.size();
	}

	public SubReportConfig getSubReportConfig(int i) {
		return configs.get(i);
	}

	public static SubReportMetaData read(Element parent) {
		SubReportMetaData data = new SubReportMetaData();
		for (Object o : parent.elements("subReport")) {
			Element e = (Element) o;
			SubReportConfig config = new SubReportConfig();
			config.name = e.attributeValue("name");
			config.setURL(e.attributeValue("url"));
			config.setURLType(Byte.parseByte(e.attributeValue("urlType", "0")));
			data.configs.add(config);
		}
		return data;
	}

	public void write(Element parent) {
		for (SubReportConfig config : configs) {
			parent.addElement("subReport").addAttribute("name", config.name)
					.addAttribute("url", config.getURL()).addAttribute("urlType", String.valueOf(config.getURLType()));
		}
	}
}
