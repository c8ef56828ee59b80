/*
 * Handles a directory resource: export is the base behaviour, and import renames the directory's
 * listed files, swapping the old resource id for the new one, before deferring to the base class.
 */
package com.ixrotor.etl.action.rmres;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class RmResDirectory extends AbstractRmRes{

	public Element getResAsElement(Map params) {
		return super.getResAsElement(params);
	}

	public Element modifyResElement(Element element, String newResId, String parentResId, String resGradePath, Map params) {
		// initParams runs before setResPath and the path fields are used, and the old id is read
		// from the element before the base call receives it.
		initParams(params);
		List filePathList = element.selectNodes("filePath");
		String oldResId = element.attributeValue("id");
		for (int i = 0; i < filePathList.size(); i++) {
			Element filePathElement = (Element) filePathList.get(i);
			String resServerPath = filePathElement.getTextTrim();
			setResPath(resServerPath, sourceReportmisDir);
			String newFileName = fileName.replaceAll(oldResId, newResId);
			File newFile = new File(localFileDir + newFileName);
			File oldFile = new File(localFileDir + fileName);
			oldFile.renameTo(newFile);
		}

		return super.modifyResElement(element, newResId, parentResId, resGradePath, params);
	}

}
