/*
 * Extends the base transfer for combined reports, whose main report file refers to many other
 * files. On export, the base class first fetches the main file; this class then parses that file
 * as a report definition. It downloads each dependent file it finds, adding a filePath child for
 * each: subreports, the background image, style and parameter files, the saved layout XML and the
 * reports that XML lists, cell images and the graph XML for Flash cells. It then writes the report
 * back with its rewritten URLs. On renaming, it renames local files, updates the saved XML's save
 * names and points res_path's xml_name at the new ID before handing off to the base method.
 */
package com.ixrotor.etl.action.rmres;

import com.runqian.report4.input.ExcelNotation;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.ReportDefine2;
import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.BackGraphConfig;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.SubReportConfig;
import com.runqian.report4.usermodel.SubReportMetaData;
import com.runqian.report4.util.ReportUtils;
import com.ixrotor.common.base64.Base64;
import com.ixrotor.common.log.Logger;
import com.ixrotor.etl.action.rmres.util.RmResUtil;
import com.ixrotor.etl.action.rmres.util.ZipUrils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

public class RmResCombine extends AbstractRmRes {

	@Override
	public Element getResAsElement(Map params) {
		// Dependent resource paths are resolved relative to this directory.
		String resDirStr = "/mis2/reportcenter/res/";
		Element element = super.getResAsElement(params);
		
		// After super returns, localFileDir and fileName still name the main resource's local
		// copy, so this is the file just downloaded.
		String filePath = localFileDir + "/" + fileName;

		try {
			InputStream is = reader.getInputStream(filePath);
			ReportDefine rd;
			try {
				// Any failure here is printed and the element built by super is returned.
				rd = (ReportDefine2) ReportUtils.read(is);
			} finally {
				is.close();
			}
			element = copyUseFile(rd, filePath, resDirStr, element);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return element;
	}
	

	@Override
	public Element modifyResElement(Element element, String newResId,
			String parentResId, String resGradePath, Map params) {
		initParams(params);
		List filePathList = element.selectNodes("filePath");
		String oldResId = element.attributeValue("id");
		// Each listed file is renamed in local temp, resolved through setResPath.
		for (int i = 0; i < filePathList.size(); i++) {
			Element filePathElement = (Element) filePathList.get(i);
			String resServerPath = filePathElement.getTextTrim();
			setResPath(resServerPath,sourceReportmisDir); // 准备好当前资源的磁盘路径
			// 将LocalTemp目录中文件名改名为新文件名
			String newFileName = fileName.replaceAll(oldResId, newResId);
			
			if (resServerPath.endsWith(".xml")) {
				// Runs before the rename because it opens the file under its old name.
				updateContent(localFileDir + fileName,newResId);
			}
			
			File newFile = new File(localFileDir + newFileName);
			File oldFile = new File(localFileDir + fileName);
			oldFile.renameTo(newFile);
		}
		
		Element ResPathElement = (Element) element.selectSingleNode("table/res_path");
		String old_respath = ResPathElement.getText();
		
		// The new xml_name is the Base64 form of "<newResId>.xml".
		String new_xml_name = Base64.encode(newResId + ".xml");
		Map respathMap = getResArr(old_respath); 
		//更新res_path字段
		respathMap.put("xml_name", new_xml_name);
		String new_respathString = "";
		Set set = respathMap.keySet();
		// Pairs are rebuilt in HashMap order, which may differ from the original; the trailing "&"
		// is cut next. Example: "show.jsp?xml_name=A&t=1" keeps "show.jsp?" and may become
		// "show.jsp?t=1&xml_name=<new>".
		for (Iterator it = set.iterator(); it.hasNext();) {
			Object key = it.next();
			new_respathString+=key.toString()+"="+respathMap.get(key)+"&";
		}
		String new_respath=new_respathString.substring(0, new_respathString.length()-1);
		// With no '?' in res_path, lastIndexOf gives -1, so the prefix is empty and the whole text
		// was parsed as pairs.
		new_respath= old_respath.substring(0,old_respath.lastIndexOf('?')+1)+new_respath;
		ResPathElement.setText(new_respath);
		// The base method then rewrites IDs, parent, grade path and filePath entries, and renames
		// the res_server_path file with replaceId.
		return super.modifyResElement(element, newResId, parentResId,
				resGradePath, params);
	}

	@Override
	public void rmResElement(Element element, Map params) {
		super.rmResElement(element, params);
	}

	/**
	 * Each dependent file goes through setResPath, downloadFile, then a filePath child, so
	 * fileName and the local dir always refer to the latest file. Rewritten URLs are kept in rd
	 * and written back at the end.
	 */
	public Element copyUseFile(ReportDefine rd, String filePath,
			String resDirStr, Element element) throws Exception {
		//添加子报表文件
		SubReportMetaData srmd = rd.getSubReportMetaData();
		if (srmd!=null) {
			for (int i = 0; i < srmd.getSubReportCount(); i++) {
				SubReportConfig subReportConfig = srmd.getSubReportConfig(i);
				byte urlType = subReportConfig.getURLType();
				String url = subReportConfig.getURL();
				if (url != null) {
					// URL类型为资源时，截取资源目录之后的相对路径
					if (1 == urlType) {
						// URL type 1 is cut to the part after the resource dir, e.g.
						// ".../mis2/reportcenter/res/sub/a.raq" becomes "sub/a.raq", and that
						// relative URL is stored in the report.
						url = url.substring(url.indexOf(resDirStr) + resDirStr.length());
						subReportConfig.setURL(url);
					}
					String resServerPath = resDirStr + url;
					setResPath(resServerPath, sourceReportmisDir); // 准备好当前资源的磁盘路径
					downloadFile();
					// The local path minus the localTempDir prefix, i.e. the relative directory
					// and name that rmResElement later uploads.
					String text = (localFileDir + "/" + fileName).substring(localTempDir.length());
					element = RmResUtil.addElementAndSetText(element, "filePath", text);
				}
			}
		}
		
		// 背景图片
		BackGraphConfig backGraphConfig = rd.getBackGraphConfig();
		if (null != backGraphConfig) {
			String backPicPath = backGraphConfig.getURLOrClassName();
			// A path containing the resource dir is cut to start there, and a bare name gets it as
			// prefix, e.g. "bg.png" becomes "/mis2/reportcenter/res/bg.png"; the report then
			// points at appAbsoluteDir plus that path.
			if(backPicPath.indexOf(resDirStr)!=-1){
				backPicPath = backPicPath.substring(backPicPath.indexOf(resDirStr));
			}else{ //单纯的图片名称
				backPicPath = resDirStr + backPicPath;
			}
			backGraphConfig.setURLOrClassName(appAbsoluteDir + backPicPath);
			setResPath(backPicPath, sourceReportmisDir); // 准备好当前资源的磁盘路径
			downloadFile();
			String text = (localFileDir + "/" + fileName).substring(localTempDir.length());
			element = RmResUtil.addElementAndSetText(element, "filePath", text);
		}
		// cssFiles下以当前文件名命名的xml文件
		String filename = "(" + new File(filePath).getName() + ").xml";
		String resServer_Path ="/mis2/flexdesigner/cssFiles/"+filename;
		setResPath(resServer_Path, sourceReportmisDir);
		// Optional files are fetched only if they exist under remoteFileDir on this file system;
		// subreports, the background and cell images are fetched without that check.
		if((new File(remoteFileDir, filename)).exists()){
			downloadFile();
			element = RmResUtil.addElementAndSetText(element, "filePath",resServer_Path);
		}
		
		//参数文件_arg.json
		String file_arg_name = resId + "_arg.json";
		// Existence is checked under the resId-based name, while the listed path comes from the
		// server path with ".raq" replaced.
		String resServer_argPath = ri.getResServerPath().replaceAll(".raq","_arg.json");
		setResPath(resServer_argPath, sourceReportmisDir);
		if((new File(remoteFileDir, file_arg_name)).exists()){
			downloadFile();
			element = RmResUtil.addElementAndSetText(element, "filePath",resServer_argPath);
		}
		
		//cssFiles下以资源ID命名的xml文件
		String file_res_name = resId + ".xml";
		String resServer_graphPath ="/mis2/flexdesigner/cssFiles/"+file_res_name;
		setResPath(resServer_graphPath, sourceReportmisDir);
		if((new File(remoteFileDir, file_res_name)).exists()){
			downloadFile();
			element = RmResUtil.addElementAndSetText(element, "filePath",resServer_graphPath);
		}
		
		//资源文件的xml文件
		String file_res_name1 = resId + ".xml";
		String resServer_graphPath1 ="/mis2/reportcenter/res/combineReport/ReportRes/savedXml/"+file_res_name1;
		setResPath(resServer_graphPath1, sourceReportmisDir);
		if((new File(remoteFileDir, file_res_name1)).exists()){
			downloadFile();
			element = RmResUtil.addElementAndSetText(element, "filePath",resServer_graphPath1);
			//下面筛选依赖的报表
			Document doc = ZipUrils.loadXML(localFileDir + File.separator + file_res_name);
			Logger.debug(doc.asXML());
			Element rootElement = doc.getRootElement();
			List elementList = rootElement.elements();
			Element element2 = (Element) elementList.get(1);
			List<Element> resTypeElement = element2.elements();
			for (int i = 0; i < resTypeElement.size(); i++) {
				Element xmlfile = resTypeElement.get(i);
				List<Element> elementList2 = xmlfile.elements();
				for (int j = 0; j < elementList2.size(); j++) {
					Element subReportElement = (Element) elementList2.get(j).selectSingleNode("subReport");
					String path="";
					// 按子报表类型确定所在目录
					if (subReportElement.attributeValue("reportType").equals("1")){
						path="/mis2/reportcenter/res/combineReport/ReportRes/fastReportRP/";
					}
					else if(subReportElement.attributeValue("reportType").equals("2")){
						path="/mis2/reportcenter/res/combineReport/ReportRes/pivotRP/";
					}
					else if(subReportElement.attributeValue("reportType").equals("3")){
						path="/mis2/reportcenter/res/combineReport/ReportRes/freeRP/";
					}
					else if(subReportElement.attributeValue("reportType").equals("4")){
						path="/mis2/reportcenter/res/combineReport/ReportRes/flexGraphRP/";
					}
					String file_inxml_name =subReportElement.getText();
					String resServer_inxmlPath =path + file_inxml_name ;
					setResPath(resServer_inxmlPath, sourceReportmisDir);
					if((new File(remoteFileDir, file_inxml_name)).exists()){
						downloadFile();
						element = RmResUtil.addElementAndSetText(element, "filePath",resServer_inxmlPath);
					} 
					if(!subReportElement.attributeValue("swffile").equals("")){
					       // Example: swffile "/reportmis/mis2/x/g.xml" yields name "g.xml" and
					       // path "/mis2/x/g.xml".
					       String file_swfxml_name=subReportElement.attributeValue("swffile").substring(subReportElement.attributeValue("swffile").lastIndexOf('/')+1);
					       String resServer_swfxmlPath=subReportElement.attributeValue("swffile").replaceFirst("/reportmis", "");
					       setResPath(resServer_swfxmlPath, sourceReportmisDir);
					       if((new File(remoteFileDir, file_swfxml_name)).exists()){
							downloadFile();
							element = RmResUtil.addElementAndSetText(element, "filePath",resServer_swfxmlPath);
		                  } 
					}
				}
			}	
			Logger.debug(doc.asXML());
		}

		// 单元格中的图片和Flash
		String cellName = "";
		// Merged Flash areas already handled, so a merged block triggers one download rather than
		// one per cell.
		List<Area> areas = new ArrayList<Area>();
		for (int row = 1; row <= rd.getRowCount(); row++) {
			for (int column = 1; column <= rd.getColCount(); column++) {
				INormalCell inc = rd.getCell(row, (short) column);
				Logger.debug(inc.getCellType());
				if (inc.getCellType() == -63) {// 获取图片
					String imagePath = (String) inc.getValue();
					if(imagePath.indexOf(resDirStr)!=-1){
						imagePath = imagePath.substring(imagePath.indexOf(resDirStr));
					}else{ //单纯的图片名称
						imagePath = resDirStr + imagePath;
					}
					// Rewritten the same way as the background image path.
					inc.setValue(appAbsoluteDir + imagePath);
					setResPath(imagePath, sourceReportmisDir);
					downloadFile();
					String text = (localFileDir + "/" + fileName).substring(localTempDir.length());
					element = RmResUtil.addElementAndSetText(element, "filePath", text);
				} else if (inc.getCellType() == -61 && !containsArea(areas, row, (short) column)) {// Flash单元格
					cellName = ExcelNotation.toExcelNotation(row, (short) column);
					Area area = null;
					if (inc.isMerged()) {
						area = inc.getMergedArea();
						areas.add(area);
					}
					// Every Flash cell maps to the same graph XML named after resId.
					String graphXmlPath = "/mis2/reportcenter/res/flexdesigner/reportFiles/complex/"+ resId + "." + "xml";
					setResPath(graphXmlPath, sourceReportmisDir);
					downloadFile();
					String text = (localFileDir + "/" + fileName).substring(localTempDir.length());
					element = RmResUtil.addElementAndSetText(element, "filePath", text);
				}
			}
		}

		// 回写修改后的主文件
		ReportUtils.write(writer.getOutputStream(filePath), rd);
		return element;
	}

	/**
	 * Sets saveRqName and saveXmlName on the config elements to the new ID and saves the XML in
	 * place; errors are printed and the file left as is.
	 */
	private void updateContent(String xmlPath,String new_id) {
		Document doc;
		try {
			doc = ZipUrils.loadXML(xmlPath);
			Element rootElement = doc.getRootElement();
			Element raqElement = (Element) rootElement.selectSingleNode("config/saveName");
			Element xmlElement = (Element) rootElement.selectSingleNode("config/saveXml");
			raqElement.addAttribute("saveRqName", new_id);
			xmlElement.addAttribute("saveXmlName", new_id);
			ZipUrils.saveXml(doc, xmlPath);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private boolean containsArea(List<Area> areas, int row, short column) {
		boolean isContain = false;

		for (Area area : areas) {
			// Stops at the first area containing the cell; an empty list gives false.
			if (isContain = area.contains(row, column)) {
				break;
			}
		}

		return isContain;
	}
	
	/**
	 * Splits the text after the last '?' on "&", then each pair on "=" into name and value.
	 */
	private Map getResArr(String res_path) {
		Map resMap = new HashMap();
		String[] resarr = res_path.substring(res_path.lastIndexOf('?')+1).split("&");
		for (int i = 0; i < resarr.length; i++) {
			resMap.put(resarr[i].split("=")[0], resarr[i].split("=")[1]);
		}
		return resMap;
	}
}
