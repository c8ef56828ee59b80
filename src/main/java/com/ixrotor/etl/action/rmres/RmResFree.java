/*
 * Gathers the files a free-form report resource depends on and renames them when the resource is
 * copied under a new id. getResAsElement parses the report, and copyUseFile downloads subreports,
 * the background image, the cssFiles XML, image cells, cells of type -61 and cell graphs of type
 * 0. Each download adds a filePath child to the element, and the report is rewritten so it points
 * at the copied paths. The _arg.json and .xml companions follow. modifyResElement renames the
 * downloaded local files and swaps the Base64-encoded report names inside res_path.
 */
package com.ixrotor.etl.action.rmres;

import com.runqian.report4.input.ExcelNotation;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.ReportDefine2;
import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.BackGraphConfig;
import com.runqian.report4.usermodel.CellGraphConfig;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class RmResFree extends AbstractRmRes{

	@Override
	public Element getResAsElement(Map params) {
		String resDirStr = "/mis2/reportcenter/res/";
		Element element = super.getResAsElement(params);
		// 获取报表里引用的子报表、图片、图表等文件
		String filePath = localFileDir + "/" + fileName;
		// Unlike a .raq extension check, every file is parsed here; a file that does not parse is
		// logged as missing.
		try {
			InputStream is = reader.getInputStream(filePath);
			ReportDefine rd = (ReportDefine2)ReportUtils.read(is);
			is.close();
			element = copyUseFile(rd, filePath, resDirStr, element);
		} catch (Exception e) {
			Logger.debug("文件" + filePath +"不存在");
		}
		
		// The two companion copies share one try, so a failure in the first skips the second.
		try {
			//普通查询
			element = copyCommonQueryFile(element);
			//xml资源
			element = copyXmlFile(element);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return element;
	}
	
	@Override
	public Element modifyResElement(Element element, String newResId, String parentResId, String resGradePath, Map params){
		initParams(params);

		List filePathList = element.selectNodes("filePath");
		String oldResId = element.attributeValue("id");
		// Each recorded path is resolved again and its local file renamed, e.g. old id 101 and new
		// id 202 turn 101.xml into 202.xml.
		for (int i=0;i<filePathList.size();i++ ){
			Element filePathElement = (Element)filePathList.get(i);
			String resServerPath = filePathElement.getTextTrim();
			setResPath(resServerPath, sourceReportmisDir);
			String newFileName = this.fileName.replaceAll(oldResId, newResId);
			File newFile = new File(this.localFileDir + newFileName);
			File oldFile = new File(this.localFileDir + this.fileName);
			oldFile.renameTo(newFile);
		}
		Element ResPathElement = (Element) element.selectSingleNode("table/res_path");
		String old_respath = ResPathElement.getText();
		// res_path stores report names Base64-encoded, so the encoded forms of "<old id>.raq" and
		// "<new id>.raq" are replaced rather than the bare ids.
		String new_raq = Base64.encode(newResId+".raq");
		String old_raq = Base64.encode(oldResId+".raq");
		String new_respath = old_respath.replaceAll(old_raq,new_raq);
		ResPathElement.setText(new_respath);

		return super.modifyResElement(element, newResId, parentResId,resGradePath, params);
	}
	
	
	
	/**
	 * 分析复制使用文件
	 * @param rd
	 * @param filePath
	 * @param resDirStr
	 * @param element
	 * @return 原报表文件对应的资源表里的报表XML资源元素
	 * @throws Exception 
	 */
	public Element copyUseFile(ReportDefine rd, String filePath, String resDirStr, Element element) throws Exception {
		//子报表
		SubReportMetaData srmd = rd.getSubReportMetaData();
		if (srmd != null) {
			for (int i = 0; i < srmd.getSubReportCount(); i++) {
				SubReportConfig subReportConfig = srmd.getSubReportConfig(i);
				byte urlType = subReportConfig.getURLType();
				String url = subReportConfig.getURL();
				if (url != null) {
					// For a URL of type 1, /app/mis2/reportcenter/res/sub/a.raq is cut to
					// sub/a.raq and stored back, and the file is fetched as
					// /mis2/reportcenter/res/sub/a.raq.
					if (1 == urlType) {
						//去掉子报表中路径前无用部分
						url = url.substring(url.indexOf(resDirStr) + resDirStr.length());
						subReportConfig.setURL(url);
					}
					
					String resServerPath = resDirStr + url;
					setResPath(resServerPath, sourceReportmisDir);
					downloadFile();
					// Dropping localTempDir's length turns /tmp/t/mis2/reportcenter/res/sub/a.raq
					// into /mis2/reportcenter/res/sub/a.raq when localTempDir is /tmp/t.
					String text = (localFileDir + "/" + fileName).substring(localTempDir.length());
					element = RmResUtil.addElementAndSetText(element, "filePath", text);
				}
			}
		}
		
		//背景图
		BackGraphConfig backGraphConfig = rd.getBackGraphConfig();
		if (null != backGraphConfig) {
			String backPicPath = backGraphConfig.getURLOrClassName();
			// A bare name such as bg.png becomes /mis2/reportcenter/res/bg.png; the report is then
			// repointed at that path under appAbsoluteDir.
			if(backPicPath.indexOf(resDirStr)!=-1){
				backPicPath = backPicPath.substring(backPicPath.indexOf(resDirStr));
			}else{ //单纯的图片名称
				backPicPath = resDirStr + backPicPath;
			}
	        backGraphConfig.setURLOrClassName(appAbsoluteDir + backPicPath);
	        setResPath(backPicPath, sourceReportmisDir);
	        downloadFile();
	        String text = (localFileDir + "/" + fileName).substring(localTempDir.length());
	        element = RmResUtil.addElementAndSetText(element, "filePath", text);
		}
		
		//xml
		String resServer_graphPath = "/mis2/flexdesigner/cssFiles/" + resId + ".xml";
		setResPath(resServer_graphPath, sourceReportmisDir);
		File file = new File(remoteFileDir,fileName);
		if(file.exists()){
			downloadFile();
			element = RmResUtil.addElementAndSetText(element, "filePath", resServer_graphPath);
		}
		
		String cellName = "";
		List<Area> areas = new ArrayList<Area>();
		// Rows and columns are 1-based and every cell is checked against the three branches in
		// order, so a cell of type -63 or -61 never reaches the cell-graph branch.
		for (int row = 1; row <= rd.getRowCount(); row++) {
			for (int column = 1; column <= rd.getColCount(); column++) {
				INormalCell inc = rd.getCell(row, (short)column);
				Logger.debug(inc.getCellType());
				//图片
		        if (inc.getCellType() == -63) {
		         	//获取图片资源文件
		        	String imagePath = (String)inc.getValue();
		        	int index = imagePath.indexOf(resDirStr);
		        	if(index!=-1){
		        		imagePath = imagePath.substring(index);
		        	}else{
		        		imagePath = resDirStr + imagePath;
		        	}
		        	inc.setValue(appAbsoluteDir + imagePath);
		        	setResPath(imagePath, sourceReportmisDir);
					downloadFile();
					String text = (localFileDir + "/" + fileName).substring(localTempDir.length());
					element = RmResUtil.addElementAndSetText(element, "filePath", text);
		         }else if (inc.getCellType() == -61) {
		        	 //合并格只处理一次
		        	 if(!containsArea(areas, row, (short)column)){
		        		 cellName = ExcelNotation.toExcelNotation(row, (short)column);
		        		 Area area = null;
		        		 // Remembering a merged area makes containsArea skip its remaining cells;
		        		 // an unmerged cell is not remembered.
		        		 if(inc.isMerged()){
		        			 area = inc.getMergedArea();
		        			 areas.add(area);
		        		 }
		        		 String graphXmlPath = "/mis2/reportcenter/res/" + "flexdesigner/reportFiles/" + "complex/" + resId + "." + "xml";
		        		 setResPath(graphXmlPath, sourceReportmisDir);
		        		 downloadFile();
		        		 String text = (localFileDir + "/" + fileName).substring(localTempDir.length());
		        		 element = RmResUtil.addElementAndSetText(element, "filePath", text);
		        	 }
		         }
		        //普通格子中存在的图表
		         else if (inc.getCellGraphConfig() != null) {
		             //获取图表类格子对应的图表资源文件
		        	 //存储的可能是文件路径，也可能是单纯的图片名称
		        	 CellGraphConfig cgc = inc.getCellGraphConfig();
		        	 // Only graph configs of type 0 carry an image path here; other types are left
		        	 // untouched.
		        	 if(cgc.getType()==0){
		        		 String imagePath = cgc.getURLOrClassName();
			        	 int index = imagePath.indexOf(resDirStr);
			        	 if(index!=-1){
			        		 imagePath = imagePath.substring(index);
			        	 }else{
			        		 imagePath = resDirStr + imagePath;
			        	 }
			        	 // Concatenating a null appAbsoluteDir would yield a path starting with
			        	 // "null", so the field is blanked, which also affects later uses in this
			        	 // object.
			        	 if(appAbsoluteDir==null){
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
		//重新生成文件
		ReportUtils.write(writer.getOutputStream(filePath), rd);
		return element;
	}
	
	private Element copyXmlFile(Element element) throws Exception{
		// For /r/101.raq this records /r/101.xml, but only when that file exists under
		// remoteFileDir.
		String resServer_resPath = ri.getResServerPath().replaceAll(".raq", ".xml");
		setResPath(resServer_resPath, sourceReportmisDir);
		File file = new File(remoteFileDir,fileName);
		if(file.exists()){
			downloadFile();
			element = RmResUtil.addElementAndSetText(element, "filePath", resServer_resPath);
		}
		return element;
	}
	private Element copyCommonQueryFile(Element element) throws Exception{
		// Same pattern as copyXmlFile, with /r/101.raq giving /r/101_arg.json.
		String resServer_argPath = ri.getResServerPath().replaceAll(".raq", "_arg.json");
		setResPath(resServer_argPath, sourceReportmisDir);
		File file = new File(remoteFileDir,fileName);
		if(file.exists()){
			downloadFile();
			element = RmResUtil.addElementAndSetText(element, "filePath", resServer_argPath);
		}
		return element;
	}
	/**
	 * Returns true at the first remembered area that holds the cell, and false for an empty list.
	 */
	private boolean containsArea(List<Area> areas, int row, short column){
		boolean isContain = false;
		for (Area area : areas) {
			isContain = area.contains(row, column);
			if(isContain){
				break;
			}
		}
		return isContain;
	}
	
	/**
	 * Parses the query after the last '?' into a map, e.g. a.raq?x=1&y=2 gives x=1 and y=2; a pair
	 * without '=' throws ArrayIndexOutOfBoundsException, and a path without '?' is parsed whole.
	 */
	private Map getResArr(String res_path){
		Map resMap = new HashMap();
		String[] resarr = res_path.substring(res_path.lastIndexOf('?')+1).split("&");
		for(int i = 0 ;i < resarr.length; i++){
			resMap.put(resarr[i].split("=")[0], resarr[i].split("=")[1]);
		}
		return resMap;
	}
}
