/*
 * Stand-in for the report engine's report reader and writer. A .raq here is this stand-in's own
 * small XML form, holding only what the migration reads and sets:
 * <report rows="" cols=""><backGraph url=""/><subReport name="" url="" urlType=""/>
 * <cell row="" col="" type="" value="" merged="r1,c1,r2,c2" graphParam="" graphType="" graphUrl=""/></report>
 */
package com.runqian.report4.util;

import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.ReportDefine2;

import java.io.InputStream;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class ReportUtils {
	public static ReportDefine read(InputStream is) throws Exception {
		ReportDefine rd = new ReportDefine2();
		rd.readXml(new SAXReader().read(is).getRootElement());
		return rd;
	}

	public static void write(OutputStream os, ReportDefine rd) throws Exception {
		Document doc = DocumentHelper.createDocument();
		rd.writeXml(doc.addElement("report"));
		write(os, doc);
	}

	public static void write(OutputStream os, Document doc) throws Exception {
		try {
			XMLWriter xw = new XMLWriter(os, OutputFormat.createPrettyPrint());
			xw.write(doc);
			xw.flush();
		} finally {
			os.close();
		}
	}
}
