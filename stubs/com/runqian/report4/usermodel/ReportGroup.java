/* Stand-in for the report engine's report group (.rpg): the sub-reports of a group, in this stand-in's XML form. */
package com.runqian.report4.usermodel;

import com.runqian.report4.util.ReportUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.SAXReader;

public class ReportGroup {
	private SubReportMetaData reportMetaData = new SubReportMetaData();

	public SubReportMetaData getReportMetaData() {
		return reportMetaData;
	}

	public static ReportGroup read(String path) throws Exception {
		try (InputStream is = new FileInputStream(path)) {
			ReportGroup group = new ReportGroup();
			group.reportMetaData = SubReportMetaData.read(new SAXReader().read(is).getRootElement());
			return group;
		}
	}

	public static void write(String path, ReportGroup group) throws Exception {
		Document doc = DocumentHelper.createDocument();
		group.reportMetaData.write(doc.addElement("group"));
		ReportUtils.write(new FileOutputStream(path), doc);
	}
}
