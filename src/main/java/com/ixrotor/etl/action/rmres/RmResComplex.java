/*
 * Packages and restores complex-analysis reports (.raq files) with the files they depend on. On
 * export, getResAsElement reads the report definition. copyUseFile then visits subreports, the
 * background image, the style xml, the json parameter file, picture cells, flash graph cells and
 * inserted cell images. For each it calls setResPath and downloadFile, points the report at the
 * packaged path and adds a filePath child, then writes the report back over its source. On import,
 * modifyResElement renames each packaged file to the new id, updates its filePath, fixes graph
 * parameters in renamed .raq files, and rewrites res_path and res_server_path.
 */
package com.ixrotor.etl.action.rmres;

import com.runqian.mis2.util.ReadConfInfo;
import com.runqian.report4.input.ExcelNotation;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.ReportDefine2;
import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.BackGraphConfig;
import com.runqian.report4.usermodel.CellGraphConfig;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.SubReportConfig;
import com.runqian.report4.usermodel.SubReportMetaData;
import com.runqian.report4.usermodel.graph.GraphProperty;
import com.runqian.report4.util.ReportUtils;
import com.ixrotor.common.base64.Base64;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.etl.action.rmres.util.RmResUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class RmResComplex extends AbstractRmRes
{

	@Override
	public Element getResAsElement(Map params)
	{
		String resDirStr = "/mis2/reportcenter/res/";
		Element element = super.getResAsElement(params);
		String filePath = localFileDir + "/" + fileName;//本地路径
		try
		{
			// When conf_intoDB is "1", the local path is passed through convertPath before the
			// reader opens it.
			String mode = ReadConfInfo.getPropery("conf_intoDB");
			if ("1".equals(mode))
			{
				filePath = AbstractRmRes.convertPath(filePath);
			}
			InputStream is = reader.getInputStream(filePath);
			ReportDefine rd = (ReportDefine2) ReportUtils.read(is);
			is.close();
			// A read failure or a report that is not a ReportDefine2 lands in the catch, and the
			// element is returned without any dependent files.
			element = copyUseFile(rd, filePath, resDirStr, element);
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
		// The original id is kept as an attribute on the element so it is still there after the
		// superclass gives the element its new id.
		element.addAttribute("oldResId", oldResId);//针对raq和json采用的方案是在raq文件里面的filpath上面增加oldResId的属性
		for (int i = 0; i < filePathList.size(); i++)
		{
			Element filePathElement = (Element) filePathList.get(i);
			String filePath = filePathElement.getTextTrim();
			String resServerPath = filePathElement.getTextTrim();
			setResPath(resServerPath, sourceReportmisDir);
			//当组件是复杂分析时，resServerPath是指如下格式：mis2/reportcenter/result/0r0nbpwcm8rexe0v/datafile/ETL_biaozhuc5rs5c59_report.raq，
			//在zip中和为091643/datafile/091643_report.raq，fileName将为091643_report.raq
			if (resServerPath.contains("_report") && resServerPath.endsWith("raq"))
			{
				oldResId = fileName.substring(0, fileName.indexOf("_"));
			}
			// The report itself and the files named after the id have their whole base name replaced
			// by newResId; with newResId "2001", "091643_report.raq" becomes "2001.raq". Other names
			// get the old id replaced: "(21.raq).xml" becomes "(2001.raq).xml", "bg.jpg" stays.
			String newFileName = resServerPath.equals(element.selectSingleNode("table/res_server_path").getText().trim())
					|| fileName.matches(oldResId + "[._].*")
					? fileName.replaceAll(fileName.substring(0, fileName.lastIndexOf(".")), newResId)
					: replaceId(fileName, oldResId, newResId);
			// With newResId "2001", "2001.json" becomes "2001_arg.json".
			if (newFileName.endsWith(".json"))
			{
				// json参数文件改名为xxxx_arg.json，便于导入导出
				String nameWithoutSuffix = newFileName.substring(0, newFileName.lastIndexOf("."));
				newFileName = nameWithoutSuffix + "_arg.json";
			}
			File newFile = new File(localFileDir + newFileName);
			File oldFile = new File(localFileDir + fileName);
			// Both canonical paths must lie inside localTempDir, otherwise the file is skipped and
			// its filePath text stays unchanged.
			if (!isUnderDir(newFile, localTempDir) || !isUnderDir(oldFile, localTempDir))
			{
				continue;
			}
			if (oldFile.renameTo(newFile))
			{
				System.out.println("导入过程中对" + oldFile + "成功改名为：" + newFile + "！");
			}
			//修改资源配置表
			String filePathPart1 = filePath.substring(0, filePath.lastIndexOf("/") + 1);//取id号前面的路径
			filePathElement.setText(filePathPart1 + newFileName);
			// Returns at once for files not ending in ".raq", so only renamed reports have their
			// graph parameters rewritten.
			modifyRaqFlashXmlPath(newFile, oldResId, newResId);
		}

		Element ResPathElement = (Element) element.selectSingleNode("table/res_path");
		Element res_nameElement = (Element) element.selectSingleNode("table/res_name");
		String oldResName = res_nameElement.getTextTrim();//旧的复杂分析名称
		String old_respath = ResPathElement.getText();

		// res_path may hold the Base64 form of the report name or of the old id plus ".raq"; the
		// name form is tried first, then the id form, then the "raq=" parameter.
		String old_raq = Base64Util.Base64Encode(oldResName + ".raq");//复杂分析名称
		String old_raq2 = Base64.encode(oldResId + ".raq");//资源编号
		String new_raq = Base64Util.Base64Encode(newResId + ".raq");
		// If none of the three forms is found, res_path is kept.
		String new_respath = old_respath;
		if (old_respath.indexOf(old_raq) != -1)
		{
			new_respath = old_respath.replaceAll(old_raq, new_raq);
		}
		else if (old_respath.indexOf(old_raq2) != -1)
		{
			new_respath = old_respath.replaceAll(old_raq2, new_raq);
		}
		else
		{
			// Fallback: the value after "raq=", up to the next "&" or the end, is replaced;
			// "x?raq=AB&y=1" becomes "x?raq=" + new_raq + "&y=1".
			String tempKey = "raq=";
			//求需要修改的raq文件名为旧资源编号 
			if (old_respath.indexOf(tempKey) != -1)
			{
				int pos1 = old_respath.indexOf(tempKey);
				int pos2 = old_respath.indexOf("&", pos1);
				if (pos2 == -1)
				{
					pos2 = old_respath.length();
				}
				new_respath = old_respath.substring(0, pos1 + tempKey.length()) + new_raq + old_respath.substring(pos2);
			}
		}
		ResPathElement.setText(new_respath);
		//将res_server_path中的文件名改为新资源编号
		Element res_server_pathElement = (Element) element.selectSingleNode("table/res_server_path");

		String res_server_pathText = res_server_pathElement.getTextTrim();
		String filePathName = res_server_pathText.substring(res_server_pathText.lastIndexOf("/") + 1);
		// Only the last path segment is swapped for the new name; ".../datafile/091643_report.raq"
		// becomes ".../datafile/2001.raq".
		res_server_pathElement.setText(res_server_pathText.replaceAll(filePathName, newResId + ".raq"));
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
	public Element copyUseFile(ReportDefine rd, String filePath, String resDirStr, Element element) throws Exception
	{
		/*
		 *   所有套打的子报文件
		 */
		SubReportMetaData srmd = rd.getSubReportMetaData();
		// Subreports with URL type 1 are rewritten to a plain path under flexdesigner/reportFiles
		// that keeps the last segment, and their type is set to 0. Other URLs are appended as they
		// are, so "/a/b.raq" becomes "flexdesigner/reportFiles/a/b.raq".
		if (srmd != null)
		{
			for (int i = 0; i < srmd.getSubReportCount(); i++)
			{
				SubReportConfig subReportConfig = srmd.getSubReportConfig(i);
				byte urlType = subReportConfig.getURLType();
				String url = subReportConfig.getURL();
				String newurl = "";
				String resServerPath = "";
				if (1 == urlType)//表达式
				{
					newurl = "flexdesigner/reportFiles" + url.substring(url.lastIndexOf("/"));
					resServerPath = url.substring(url.indexOf(sourceReportmisDir) + sourceReportmisDir.length());
					subReportConfig.setURL(newurl);
					subReportConfig.setURLType((byte) 0);//直接写路径，为了在导入时候转换到appabsoluteDir下面
				}
				else
				{
					newurl = "flexdesigner/reportFiles" + url;
					resServerPath = resDirStr + newurl;
				}
				// 下载到filePath所指的目录，表达式子报表也放在flexdesigner/reportFiles下
				setResPath(resServerPath, sourceReportmisDir, resDirStr + newurl.substring(0, newurl.lastIndexOf("/")));
				downloadFile();//把关联打包，在xml文件中添加一个filepath元素
				element = RmResUtil.addElementAndSetText(element, "filePath", resDirStr + newurl);
			}
		}
		//查找当前文件中的背景图,分隔符为backgraph_properties-----<param name="URLOrClassName">/mis2/reportcenter/res/091751/图片.jpg</param>
		BackGraphConfig backGraphConfig = rd.getBackGraphConfig();
		if (null != backGraphConfig)
		{
			String backPicPath = backGraphConfig.getURLOrClassName();//图片路径
			// The image path is cut down to start at resDirStr, or resDirStr is put in front when
			// it is absent; either way the packaged path starts with "/mis2/reportcenter/res/".
			if (backPicPath.indexOf(resDirStr) != -1)
			{
				backPicPath = backPicPath.substring(backPicPath.indexOf(resDirStr));
			}
			else
			{
				backPicPath = resDirStr + backPicPath;
			}
			backGraphConfig.setURLOrClassName(appAbsoluteDir + backPicPath);//图片路径将定位到appAbsoluteDir下面
			setResPath(backPicPath, sourceReportmisDir);
			downloadFile();
			// Recorded as the local path relative to localTempDir, since the first
			// localTempDir.length() characters are dropped.
			String text = (localFileDir + "/" + fileName).substring(localTempDir.length());
			element = RmResUtil.addElementAndSetText(element, "filePath", text);
		}

		/*
		 * 将富客户端的样式文件添加到打包文件里,配置文件命名规则："("+rptFreeReportId+").xml"
		 */
		String file_graph_name = "(" + new File(filePath).getName() + ").xml";
		String resServergraphPath = "/mis2/flexdesigner/cssFiles/" + file_graph_name;
		setResPath(resServergraphPath, sourceReportmisDir);
		if (new File(remoteFileDir, file_graph_name).exists())
		{
			downloadFile();
			element = RmResUtil.addElementAndSetText(element, "filePath", resServergraphPath);
		}
		/*
		 * 组件需要参数的情况,json文件相关
		 */
		String file_arg_name = resId + "_arg.json";
		// For a server path ".../21.raq" this gives ".../21_arg.json"; the file is packaged only
		// when resId + "_arg.json" exists in remoteFileDir.
		String resServerargPath = ri.getResServerPath().replaceAll(".raq", "_arg.json");
		setResPath(resServerargPath, sourceReportmisDir);
		if (new File(remoteFileDir, file_arg_name).exists())
		{
			downloadFile();
			element = RmResUtil.addElementAndSetText(element, "filePath", resServerargPath);
		}

		/*
		 * 找出当前raq文件里面的图片，和FLASH统计图相关文件
		 */
		String cellName = "";
		// Each merged area is recorded when its first graph cell is met, so the other cells of
		// that area are skipped and the graph is packaged once.
		List<Area> areas = new ArrayList<Area>();// 保存合并过的单元格
		// Rows and columns are counted from 1, matching the report definition's cell indexing.
		for (int row = 1; row <= rd.getRowCount(); row++)
		{
			for (int column = 1; column <= rd.getColCount(); column++)
			{
				INormalCell inc = rd.getCell(row, (short) column);
				if (inc.getCellType() == -63)//图片单元格
				{
					String imagePath = (String) inc.getValue();
					if (imagePath != null && !imagePath.equals(""))
					{
						int index = imagePath.indexOf(resDirStr);
						if (index != -1)
						{
							imagePath = imagePath.substring(index);
						}
						else
						{
							imagePath = resDirStr + imagePath;
						}
						// An empty prefix is used when appAbsoluteDir is unset, so the cell keeps
						// the path that starts at resDirStr.
						if (appAbsoluteDir == null)
						{
							appAbsoluteDir = "";
						}
						inc.setValue(appAbsoluteDir + imagePath);
						setResPath(imagePath, sourceReportmisDir);
						downloadFile();
						String text = (localFileDir + "/" + fileName).substring(localTempDir.length());
						element = RmResUtil.addElementAndSetText(element, "filePath", text);
					}
				}
				else if (inc.getCellType() == -61)//判断是否含有flash统计图
				{
					if (!containsArea(areas, row, (short) column))// 判断是否存在于合来的单元格
					{
						cellName = ExcelNotation.toExcelNotation(row, (short) column);
						Area area = null;
						if (inc.isMerged())// 合并单元格
						{
							area = inc.getMergedArea();
							areas.add(area);
						}
						GraphProperty gp = inc.getGraphProperty();
						String customParamStr = gp.getCustomParam();// graphTitle;resPath;reportparam
						// Per the custom parameter layout "graphTitle;resPath;reportparam", the
						// second field is the graph xml path: "T;/mis2/g.xml;p" gives
						// "/mis2/g.xml".
						String graphXmlPath = customParamStr.split(";")[1];
						setResPath(graphXmlPath, sourceReportmisDir);
						downloadFile();
						String text = (localFileDir + "/" + fileName).substring(localTempDir.length());
						element = RmResUtil.addElementAndSetText(element, "filePath", text);
					}
				}
				else
				{//检测是否存在插入的图片,判断考虑格式
					if (inc.getCellGraphConfig() != null)
					{
						CellGraphConfig cgc = inc.getCellGraphConfig();
						// Only configurations of type 0 are treated as image paths; other types
						// are left untouched.
						if (cgc.getType() == 0)
						{
							String imagePath = cgc.getURLOrClassName();
							int index = imagePath.indexOf(resDirStr);
							if (index != -1)
							{
								imagePath = imagePath.substring(index);
							}
							else
							{
								imagePath = resDirStr + imagePath;
							}
							if (appAbsoluteDir == null)
							{
								appAbsoluteDir = "";
							}
							cgc.setURLOrClassName(appAbsoluteDir + imagePath);
							setResPath(imagePath, sourceReportmisDir);
							downloadFile();
							String text = (localFileDir + "/" + fileName).substring(localTempDir.length());
							element = RmResUtil.addElementAndSetText(element, "filePath", text);
						}
					}
				}
			}
		}
		/*
		 * 将修改完路径的对象重新写入到raq文件
		 */
		try
		{
			// The report is written back to the path it was read from, so the packaged .raq
			// carries the rewritten subreport, image and background paths.
			ReportUtils.write(writer.getOutputStream(filePath), rd);
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
		return element;
	}

	/**
	 * Returns true at the first area that contains the cell, and false for an empty list.
	 */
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

	/**
	 * Opens the already renamed local .raq file, replaces the old id with the new one in the
	 * custom parameter of each flash graph cell, and writes the report back to the same file. Any
	 * failure is logged at debug level and printed, and the file is left as it was last written.
	 */
	private void modifyRaqFlashXmlPath(File localFile, String oldResId, String newResId)
	{
		String cellName = "";
		ReportDefine flexGraph = null;
		//本地路径
		String localFilePath = localFile.getAbsolutePath();
		if (!localFilePath.endsWith(".raq"))
		{
			return;
		}
		try
		{
			InputStream is = new FileInputStream(localFilePath);
			flexGraph = (ReportDefine) ReportUtils.read(is);
			is.close();

			List<Area> areas = new ArrayList<Area>();// 保存合并过的单元格

			for (int row = 1; row <= flexGraph.getRowCount(); row++)
			{
				for (int column = 1; column <= flexGraph.getColCount(); column++)
				{
					INormalCell inc = flexGraph.getCell(row, (short) column);
					if (inc.getCellType() == -61)//判断是否含有flash统计图
					{
						if (!containsArea(areas, row, (short) column))// 判断是否存在于合来的单元格
						{
							cellName = ExcelNotation.toExcelNotation(row, (short) column);
							Area area = null;
							if (inc.isMerged())// 合并单元格
							{
								area = inc.getMergedArea();
								areas.add(area);
							}
							GraphProperty gp = inc.getGraphProperty();
							gp.setCustomParam(replaceId(gp.getCustomParam(), oldResId, newResId));
							inc.setGraphProperty(gp);
							ReportUtils.write(writer.getOutputStream(localFilePath), flexGraph);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Logger.debug("文件" + localFilePath + "不是raq文件或者不包含Flash统计图");
			e.printStackTrace();
		}
	}

	/**
	 * Prints two Base64 decodings to standard output; it takes no part in export or import.
	 */
	public static void main(String[] args)
	{
		String string = Base64Util.Base64Decode("MzExNjIucmFx");
		System.out.println(string);
		String string2 = Base64Util.Base64Decode("5ZCE5Zyw5Yy66K6i5Y2V5pWw5o2u57uf6K6h5Zu_6KGo");
		System.out.println(string2);
	}
}
