/*
 * Collects a mobile report resource and the files it depends on. getResAsElement reads the .raq
 * report at the resource's local path and passes it to copyUseFile. copyUseFile downloads
 * sub-reports, the background picture, picture cells and side configuration files, adds each as a
 * filePath child of the element, rewrites the report's stored paths and writes the report back.
 * modifyResElement renames the recorded files for a new id, updates table/res_path and hands over
 * to the base class. Inherited fields such as fileName and localFileDir are read right after each
 * setResPath call, so every download follows its own setResPath.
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

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * 手机报表同步
 * 
 */
public class RmResMobile extends AbstractRmRes{

	@Override
	public Element getResAsElement(Map params) {
		// Paths are cut so they start at this prefix, or bare names are put under it, so
		// downloaded files keep one relative layout.
		String resDirStr = "/mis2/reportcenter/res/";
		
		Element element = super.getResAsElement(params);
		String filePath = localFileDir+"/"+fileName;
		try {
			InputStream is = reader.getInputStream(filePath);
			ReportDefine rd;
			try {
				// A read or cast failure goes to the catch below, and the element is then returned
				// without any dependent filePath entries.
				rd = (ReportDefine2)ReportUtils.read(is);
			} finally {
				// The stream is closed before copyUseFile writes the report back to this same
				// path.
				is.close();
			}
			element = copyUseFile(rd, filePath, resDirStr, element, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return element;
	}

	@Override
	public Element modifyResElement(Element element, String newResId, String parentResId, String resGradePath, Map params) {
		initParams(params);
		
		List filePathList = element.selectNodes("filePath");
		String oldResId = element.attributeValue("id");
		//重命名资源文件
		for(int i=0;i<filePathList.size();i++){
			Element filePathElement = (Element)filePathList.get(i);
			String resServerPath = filePathElement.getTextTrim();
			setResPath(resServerPath,sourceReportmisDir);
			// Replaces the old id in the file name, e.g. ids R1 and R2 turn R1_graph.xml into
			// R2_graph.xml; a name without the id keeps its name.
			String newFileName = fileName.replaceAll(oldResId, newResId);
			File newFile = new File(localFileDir + newFileName);
			File oldFile = new File(localFileDir + fileName);
			oldFile.renameTo(newFile);
		}
		
		Element ResPathElement = (Element)element.selectSingleNode("table/res_path");
		String old_respath = ResPathElement.getText();
		// res_path holds the report file name Base64-encoded, so both names are encoded before the
		// swap; e.g. for ids R1 and R2 the encoding of R1.raq is replaced by the encoding of
		// R2.raq.
		String new_raq = Base64.encode(newResId + ".raq");
		String old_raq = Base64.encode(oldResId + ".raq");
		String new_respath = old_respath.replaceAll(old_raq, new_raq);
		ResPathElement.setText(new_respath);
		return super.modifyResElement(element, newResId, parentResId, resGradePath, params);
	}
	
	/**
	 * 复制raq文件的子报表、背景图片资源文件。
	 */
	
	private Element copyUseFile(ReportDefine rd, String filePath, String resDirStr, Element element, Map params) throws Exception {
		SubReportMetaData srmd = rd.getSubReportMetaData();
		if(srmd!=null){
			for(int i=0;i<srmd.getSubReportCount();i++){
				SubReportConfig subReportConfig = srmd.getSubReportConfig(i);
				byte urlType = subReportConfig.getURLType();
				String url = subReportConfig.getURL();
				
				if(1==urlType){//URL为路径时，替换成相对路径
					// Keeps only what follows resDirStr, e.g. /app/mis2/reportcenter/res/sub/a.raq
					// becomes sub/a.raq, and stores that back as the sub-report URL; the URL is
					// expected to contain resDirStr.
					url = url.substring(url.indexOf(resDirStr)+resDirStr.length());
					subReportConfig.setURL(url);
				} 
				String resServerPath = resDirStr + url;
				//下载子报表
				setResPath(resServerPath,sourceReportmisDir);
				downloadFile();
				// Records the download relative to localTempDir, e.g. with localTempDir /tmp/x and
				// localFileDir /tmp/x/mis2/reportcenter/res the entry is
				// /mis2/reportcenter/res/a.raq; localFileDir must begin with localTempDir.
				String text = (localFileDir+"/"+fileName).substring(localTempDir.length());
				element = RmResUtil.addElementAndSetText(element, "filePath", text);
			}
		}
		//下载背景图片
		BackGraphConfig backGraphConfig = rd.getBackGraphConfig();
		if(null != backGraphConfig) {
			String backPicPath = backGraphConfig.getURLOrClassName();
			if(backPicPath.indexOf(resDirStr)!=-1){
				backPicPath = backPicPath.substring(backPicPath.indexOf(resDirStr));
			}else{ //单纯的图片名称
				backPicPath = resDirStr + backPicPath;
			}
			// The report keeps the absolute application path, while the download uses the
			// server-relative one.
			backGraphConfig.setURLOrClassName(appAbsoluteDir + backPicPath);
			setResPath(backPicPath,sourceReportmisDir);
			downloadFile();
			String text = (localFileDir+"/"+fileName).substring(localTempDir.length());
			element = RmResUtil.addElementAndSetText(element, "filePath", text);
		}
		
		//复制单元格对应的图形单元格配置文件
		String file_graph_name =resId+"_graph.xml";
		
		// e.g. server path /mis2/reportcenter/res/R1.raq gives
		// /mis2/reportcenter/res/R1_graph.xml; the download runs only if R1_graph.xml exists in
		// remoteFileDir.
		String resServer_graphPath = this.ri.getResServerPath().replaceAll(".raq", "_graph.xml");
		setResPath(resServer_graphPath,sourceReportmisDir);
		if(new File(this.remoteFileDir,file_graph_name).exists()){
			downloadFile();
			String text1 = (localFileDir+"/"+file_graph_name).substring(localTempDir.length());
			element = RmResUtil.addElementAndSetText(element, "filePath", text1);
		}
		String file_arg_name =resId+"_arg.json";
		String resServer_argPath = this.ri.getResServerPath().replaceAll(".raq", "_arg.json");
		setResPath(resServer_argPath,sourceReportmisDir);
		if(new File(this.remoteFileDir,file_arg_name).exists()){
			downloadFile();
			String text1 = (localFileDir+"/"+file_arg_name).substring(localTempDir.length());
			element = RmResUtil.addElementAndSetText(element, "filePath", text1);
		}
		
		//复制xml文件
		String file_res_name =resId+".xml";
		String resServer_Path = this.ri.getResServerPath().replaceAll(".raq", ".xml");
		setResPath(resServer_Path,sourceReportmisDir);
		if(new File(this.remoteFileDir,file_res_name).exists()){
			downloadFile();
			String text1 = (localFileDir+"/"+file_res_name).substring(localTempDir.length());
			element = RmResUtil.addElementAndSetText(element, "filePath", text1);
		}
		
		// The name wraps the report file name in parentheses, e.g. (R1.raq).xml.
		String file_resgraph_name ="("+resId+".raq)"+".xml";
		String resServergraphPath ="/mis2/flexdesigner/cssFile/"+file_resgraph_name;
		setResPath(resServergraphPath,sourceReportmisDir);
		if(new File(this.remoteFileDir,file_resgraph_name).exists()){
			downloadFile();
			String text = (localFileDir+"/"+file_resgraph_name).substring(localTempDir.length());
			element = RmResUtil.addElementAndSetText(element, "filePath", text);
		}
		String cellName="";
		List<Area> areas = new ArrayList<Area>();
		for(int row=1 ; row<=rd.getRowCount() ; row++){
			for(int column=1 ; column<=rd.getColCount() ; column++){
				INormalCell inc = rd.getCell(row,(short) column);
				Logger.debug(inc.getCellType());
				// Picture cells whose value is null or empty are left alone.
				if(inc.getCellType() == -63 && inc.getValue() != null && !"".equals(inc.getValue())) {//图片单元格
					String imagePath = (String)inc.getValue();
					if(imagePath.indexOf(resDirStr)!=-1){
						imagePath = imagePath.substring(imagePath.indexOf(resDirStr));
					}else{ //单纯的图片名称
						imagePath = resDirStr + imagePath;
					}
					// e.g. value logo.png becomes appAbsoluteDir followed by
					// /mis2/reportcenter/res/logo.png.
					inc.setValue(appAbsoluteDir + imagePath);
					setResPath(imagePath,sourceReportmisDir);
					downloadFile();
					String text = (localFileDir+"/"+fileName).substring(localTempDir.length());
					element = RmResUtil.addElementAndSetText(element, "filePath", text);
				} else if(inc.getCellType() == -61) {//下载单元格对应的图形单元格配置文件
					// A merged area is recorded at its first cell, so the later cells inside it
					// are skipped and the area leads to one download.
					if(!containsArea(areas,row,(short) column)){
				
					cellName = ExcelNotation.toExcelNotation(row, (short) column);
					Area area = null;
					if (inc.isMerged()) {
						area = inc.getMergedArea();
						areas.add(area);
					}
					// This path depends only on resId, so each qualifying cell downloads the same
					// file and adds another filePath entry for it.
					String graphXmlPath = "/mis2/reportcenter/res/flexdesigner/reportFiles/complex/" + resId + ".xml";
					setResPath(graphXmlPath,sourceReportmisDir);
					downloadFile();
					String text = (localFileDir+"/"+fileName).substring(localTempDir.length());
					element = RmResUtil.addElementAndSetText(element, "filePath", text);
					}
				} 
			}
		}
		
		
		//保存文件
		ReportUtils.write(writer.getOutputStream(filePath), rd);
		return element;
	}
	/**
	 * 验证当前单元格是否在已合并的区域内（合并单元格不再改变）
	 * @param areas
	 * @param row
	 * @param column
	 * @return
	 */
	private boolean containsArea(List<Area> areas, int row, short column) {
		boolean isContain = false;
		for (Area area : areas) {
			// The assignment keeps each test's result; the loop stops at the first area holding
			// the cell, and an empty list gives false.
			if(isContain = area.contains(row, column)){
				break;
			}
		}
		return isContain;
	}

	

}
