/*
 * Packages and restores a report resource together with its optional "_arg.json" parameter file.
 * On export, getResAsElement takes the superclass element, and copyUseFile downloads the json file
 * when it exists in remoteFileDir and adds its server path as a filePath child. On import,
 * modifyResElement renames every listed local file, putting the new resource id in place of the
 * old one, and then lets the superclass finish the element.
 */
package com.ixrotor.etl.action.rmres;

import com.runqian.report4.usermodel.Area;
import com.ixrotor.etl.action.rmres.util.RmResUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class RmResCommenQuery extends AbstractRmRes
{
	public Element getResAsElement(Map params)
	{
		String resDirStr = "/mis2/reportcenter/res/";
		Element element = super.getResAsElement(params);
		String filePath = localFileDir + "/" + fileName;
		try
		{
			// Any failure is only printed, and the element built by the superclass is returned
			// without the filePath child.
			element = copyUseFile(filePath, resDirStr, element);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return element;
	}

	public Element modifyResElement(Element element, String newResId, String parentResId, String resGradePath, Map params)
	{
		super.initParams(params);

		// 修改关联文件名：所有关联文件放在同一个目录，如果有关联文件，会有元素filePath
		List filePathList = element.selectNodes("filePath");
		String oldResId = element.attributeValue("id");

		for (int i = 0; i < filePathList.size(); i++)
		{
			Element filePathElement = (Element) filePathList.get(i);
			String resServerPath = filePathElement.getTextTrim();
			setResPath(resServerPath, sourceReportmisDir);
			// replaceAll treats the old id as a regular expression; with old id "123" and new id
			// "456", "123_arg.json" becomes "456_arg.json".
			String newFileName = fileName.replaceAll(oldResId, newResId);
			File newFile = new File(localFileDir + newFileName);
			File oldFile = new File(localFileDir + fileName);
			// Both canonical paths must lie inside localTempDir, so a name whose ".." resolves
			// outside it is left as it is.
			if (!isUnderDir(newFile, localTempDir) || !isUnderDir(oldFile, localTempDir))
			{
				continue;
			}
			oldFile.renameTo(newFile);
		}
		return super.modifyResElement(element, newResId, parentResId, resGradePath, params);
	}

	/**
	 * <设置要拷贝的关联文件>
	 * @param filePath
	 * @param resDirStr
	 * @param element
	 * @return
	 * @throws Exception
	 */
	public Element copyUseFile(String filePath, String resDirStr, Element element) throws Exception
	{
		/*
		 * 组件需要参数的情况,json文件相关
		 */
		String file_arg_name = resId + "_arg.json";
		// For example ".../123.raq" becomes ".../123_arg.json".
		String resServer_argPath = ri.getResServerPath().replace(".raq", "_arg.json");
		setResPath(resServer_argPath, sourceReportmisDir);
		//拷贝json文件
		if (new File(remoteFileDir, file_arg_name).exists())
		{
			downloadFile();
			element = RmResUtil.addElementAndSetText(element, "filePath", resServer_argPath);//我们是copy到/reportcenter/res目录下的，json参数文件可以直接根据参数找到
		}

		return element;
	}

	/**
	 * Canonical paths resolve ".." and links, and base gets a trailing separator so that "/tmp/a"
	 * accepts "/tmp/a/x" but not "/tmp/ab". An IOException counts as outside.
	 */
	private static boolean isUnderDir(File file, String baseDir)
	{
		try
		{
			String base = new File(baseDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private boolean containsArea(List<Area> areas, int row, short column)
	{
		boolean isContain = false;
		for (Area area : areas)//判断是否存在于合来的单元格
		{
			isContain = area.contains(row, column);
			if (isContain)
				break;
		}
		return isContain;
	}
}
