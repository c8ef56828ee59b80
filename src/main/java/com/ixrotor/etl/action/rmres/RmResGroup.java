/*
 * Exports and re-imports a report group resource: on export it copies the group file's sub-report
 * files, and the extra files named in the resource path, into the local export folder, and lists
 * each one in "filePath" children. getResAsElement runs two steps in order. First it reads the
 * local group file, makes each sub-report URL relative, downloads each sub-report file that exists
 * and writes the group back. Then it downloads the "arg", "commonQryResId" and "_arg.json" files.
 * On import, modifyResElement rewrites the ids in res_path, renames the local "_arg.json" file and
 * rebuilds the child relation list, and updateCiteRelation points sub-report URLs at newly
 * assigned ids.
 */
package com.ixrotor.etl.action.rmres;

import com.runqian.report4.usermodel.ReportGroup;
import com.runqian.report4.usermodel.SubReportConfig;
import com.runqian.report4.usermodel.SubReportMetaData;
import com.ixrotor.common.base64.Base64;
import com.ixrotor.common.log.Logger;
import com.ixrotor.etl.action.rmres.util.ResRelationInfo;
import com.ixrotor.etl.action.rmres.util.RmResUtil;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * 报表组单元格报表资源
 */
public class RmResGroup extends AbstractRmRes {
	
	@Override
	public Element getResAsElement(Map params) {
		System.out.println("----begin getResAsElement---------");
		String resDirStr = "/mis2/reportcenter/res/";		
		Element element = super.getResAsElement(params);
		String filePath = localFileDir + fileName;
		
		 try
	     {
			 System.out.println("----begin try---");
			 // If the group file cannot be read or written, the error is only logged at debug
			 // level and the sub-report step is skipped. The parameter files below are still
			 // collected.
			 ReportGroup rd = ReportGroup.read(filePath);
			 System.out.println("----begin copyUseFile---");
			 element = copyUseFile (rd, filePath, resDirStr, element);
			 // Written back so that sub-report URLs switched to relative form are saved in the
			 // exported copy.
			 ReportGroup.write(filePath, rd);
		 }catch (Exception e) {
			Logger.debug("无该资源文件");
		 }
		 try {
			System.out.println("----begin copyUseFile2---");
		 	element = copyUseFile(element);
		 } catch (Exception e) {
			e.printStackTrace();
		 }
		 return element;		        
	}
	
	/**
	 * 得到资源元素时，更新资源元素涉及到权限信息时，将权限信息设置成新的传递类似
	 * respath (报表格式文件)更新成传递参数中的id（新id）等
	 * respath(文件服务器上的相对路径中文件名更新为新文件名)
	 */
	@Override
	public Element modifyResElement(
		Element element,
		String newResId,
		String parentResId,
		String resGradePath,Map params) {	
		///更新respath,例如，将old.rpg更新为new.rpg
		Element ResPathElement = (Element) element.selectSingleNode("table/res_path");
		// The id attribute still holds the old id here, because super.modifyResElement runs only
		// at the end of this method.
		String _oldResId = element.attributeValue("id");
		String old_respath = ResPathElement.getText();
		// res_path stores the group file name Base64-encoded, so the old and new "<id>.rpg" names
		// are encoded the same way and swapped as text without decoding.
		String old_raq = Base64.encode(_oldResId + ".rpg");
		String new_raq  = Base64.encode(newResId + ".rpg");
		String new_respath = old_respath.replaceAll(old_raq, new_raq);
		ResPathElement.setText(new_respath);
		
		///将respath更新后重命名文件名
		initParams(params);
		List filePathList = element.selectNodes("filePath");
		for (int i=0; i<filePathList.size(); i++){
			Element filePathElement = (Element) filePathList.get(i);
			String resServerPath = filePathElement.getTextTrim();
			// Only "_arg.json" entries are renamed here; the group file itself is handled by
			// createRelationElement.
			if (resServerPath.indexOf("_arg.json") != -1){
				setResPath(resServerPath, sourceReportmisDir);
				//新文件
				String newFileName = fileName.replaceAll(_oldResId, newResId);
				File newFile = new File(localFileDir + newFileName);
				//老文件
				File oldFile = new File(localFileDir + fileName);
				//将老文件重命名为新文件
				oldFile.renameTo(newFile);
			}
		}		
		///更新respath中主文件和其下子文件中的id,例如bbb.rpg更新为aaa.rpg
		element = super.modifyResElement(element, newResId, parentResId, resGradePath,params);
		element = createRelationElement(element,newResId);
		return element;
	}
	/**
	 * Reads the local group file named by res_server_path and collects each sub-report id into a
	 * ";"-separated resChildRelation value. It also writes the group under a file name with the
	 * old id swapped for the new one. Any exception is printed and the element is returned as it
	 * was.
	 */
	private Element createRelationElement(Element element,String newResId){
		try{
			Element resServerPathElement = (Element)element.selectSingleNode("table/res_server_path");
			String filePath = resServerPathElement.getTextTrim();
			ReportGroup rg = ReportGroup.read(localTempDir + filePath);
			SubReportMetaData rmd = rg.getReportMetaData();
			String childIds = "";
			for (int i =0; i < rmd.getSubReportCount(); i++){
				SubReportConfig src = rmd.getSubReportConfig(i);
				String url = src.getURL();
				//格式类似为：/mis2/reportcenter/res/Base64.rpg
				String subReportId = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
				childIds += subReportId + ";";
			}
			//这里主要是将头文件替换为新的名字的文件
			ReportGroup.write(localTempDir + filePath.replaceAll(String.valueOf(oldResId), newResId), rg);
			childIds = childIds.substring(0, childIds.length() -1);
			RmResUtil.addElementAndSetText(element, "resChildRelation", childIds);
		}catch(Exception e){
			e.printStackTrace();
		}
		return element;
	}
	
	public static void main(String[] args){
		String subUrl="/flexdesigner/reportFiles//10258.raq";
		String Url = subUrl.substring(0,subUrl.lastIndexOf("/") + 1);
		String fileName = subUrl.substring(subUrl.lastIndexOf("/"));
	}
	
	/**
	 * Downloads the files named by the "arg" and "commonQryResId" query parameters of res_path,
	 * plus the "_arg.json" file beside the group file. Each file that exists is added as a
	 * "filePath" child.
	 */
	private Element copyUseFile(Element element) throws Exception {
		String res_path = ri.getResPath();		
		Map respathMap = getResArr(res_path);	
		Set set = respathMap.keySet();
		String path = "";
		// HashMap key order is unspecified, so the order in which these two kinds of entries are
		// appended can vary.
		for (Object key : set) {	
			if (key.equals("arg") ) {
				path = "/mis2/reportcenter/res/" + respathMap.get(key);
				setResPath(path, sourceReportmisDir);
				if (new File(remoteFileDir,fileName).exists()) {
					downloadFile();
	    		    element = RmResUtil.addElementAndSetText(element, "filePath", path);
				}
			} else if (key.equals("commonQryResId")) {
	    		path = "/mis2/commonQuery/json/" + respathMap.get(key) +  ".json";
	    		setResPath(path, sourceReportmisDir);
				if (new File(remoteFileDir,fileName).exists()) {
					downloadFile();
	    		    element = RmResUtil.addElementAndSetText(element, "filePath", path);
				}
	    	}
		}
		String file_arg_name = resId + "_arg.json";
		// Swaps the ".rpg" suffix for "_arg.json", so ".../12.rpg" becomes ".../12_arg.json". The
		// existence check below uses the name built from resId.
		String resServerargPath=ri.getResServerPath().replaceAll(".rpg", "_arg.json");
		setResPath(resServerargPath, sourceReportmisDir);
		if(new File(remoteFileDir,file_arg_name).exists()){
			downloadFile();
			element = RmResUtil.addElementAndSetText(element, "filePath", resServerargPath);
		}
		return element;
	}
	
	
	
	/**
	 * For each sub-report, this builds its path under resDirStr, probes the remote copy through
	 * reader, and downloads it when present. The config object is changed in place, and the caller
	 * writes the group back.
	 */
	public Element copyUseFile (ReportGroup rg, String filePath, String resDirStr, Element element) throws Exception {
		//获取子报表metadata
		SubReportMetaData srmd = rg.getReportMetaData();
		System.out.println("子报表数量：" + srmd.getSubReportCount());
		for (int i = 0; i < srmd.getSubReportCount(); i++){
			SubReportConfig subReportConfig = srmd.getSubReportConfig(i);
			byte urlType = subReportConfig.getURLType();
			String url = subReportConfig.getURL();
	        // URL type 1 is turned into type 0 and cut after "res" while keeping the slash, so
	        // ".../res/a.rpg" becomes "/a.rpg".
	        if (1 == urlType) {
	            url = url.substring(url.lastIndexOf("res/")+3);
	            subReportConfig.setURL(url);
	            subReportConfig.setURLType((byte) 0);
	        }
			String	resServerargPath = resDirStr + url;
			setResPath(resServerargPath, sourceReportmisDir);
			

			InputStream is = null;
			// The stream is opened only to test that the file exists, and it is closed at once
			// before downloadFile reads the file itself.
			if ((is = reader.getInputStream(remoteFileDir + "/" +fileName)) != null) {
				is.close();
				downloadFile();
				element = RmResUtil.addElementAndSetText(element, "filePath", resServerargPath);   
			}

		}
    	return element;
	}
	
 	/**
 	 * Turns backslashes into "/" and keeps the path from "/WEB-INF" or, failing that, from
 	 * "/mis2". For example, "D:\\app\\mis2\\x.rpg" gives "/mis2/x.rpg". Null or empty input gives
 	 * null.
 	 */
 	private static String convertFullpath(String fullPath) {
		if (fullPath != null && !"".equals(fullPath)) {
			fullPath = fullPath.replaceAll("\\\\","/");
			if (fullPath.contains("WEB-INF")) {
				fullPath = fullPath.substring(fullPath.indexOf("/WEB-INF"));
			} else if (fullPath.contains("mis2")) {
				fullPath = fullPath.substring(fullPath.indexOf("/mis2"));
			}	 
			return fullPath;
		}else {
		  return null;
		}
	}
 	
 /**
  * Parses the text after the last "?" as "k=v&k=v" pairs, where later duplicate keys overwrite
  * earlier ones. Each pair needs an "=", or index 1 of the split is out of range.
  */
 private Map getResArr(String res_path){
	Map resMap = new HashMap();
	String[] resarr = res_path.substring(res_path.lastIndexOf("?")+1).split("&");
    for(int i =0;i<resarr.length;i++){
    	resMap.put(resarr[i].split("=")[0],resarr[i].split("=")[1]);
    }
	return resMap;
}	

	/**
	 * 单元格修改子报表依赖
	 */
	@Override
	public List updateCiteRelation(ResRelationInfo rt,Map<String, String> names,Map paramsMap,List elementList){
		String path = rt.getRes_path();
		try {
			String realPath = (String)paramsMap.get("localTempDir") + path;
			ReportGroup rg = ReportGroup.read(realPath);
			// Each child id with no non-empty replacement in names is skipped, so its sub-report
			// URL keeps its old id.
			for(int i=0;i<rt.getChildRes().size();i++){
				String sourceid = rt.getChildRes().get(i);
				SubReportMetaData rmd = rg.getReportMetaData();
				String targetId = names.get(sourceid);
				if(targetId == null || targetId.equals("")){
					continue;
				}
				// The i-th child id is paired with the i-th sub-report config, so childRes must
				// list the children in the group's sub-report order.
				SubReportConfig subReportConfig = rmd.getSubReportConfig(i);
				String subUrl = subReportConfig.getURL();
				if(subUrl.indexOf(sourceid)!= -1){
					//例如：/flexdesigner/reportFiles//10258.raq
					// Url：/flexdesigner/reportFiles/；fileName：10258.raq
					String Url = subUrl.substring(0,subUrl.lastIndexOf("/") + 1);
					String fileName = subUrl.substring(subUrl.lastIndexOf("/") + 1);
					fileName = fileName.replaceAll(sourceid, targetId);
					subUrl = Url + fileName;
					subReportConfig.setURL(subUrl);
				}
			}
			//资源文件保存到servre
			ReportGroup.write(realPath, rg);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return elementList;
	}

}
