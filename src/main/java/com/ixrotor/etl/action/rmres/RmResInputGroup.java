/*
 * Exports and re-imports an input report group resource. getResAsElement reads the local group
 * file, makes each sub-report URL a bare file name, downloads the sub-report files found in the
 * source folder and writes the group back. It then downloads the files named by the "arg" and
 * "commonQryResId" parameters of res_path. Each downloaded file is recorded as a "filePath" child.
 * Import adds nothing to the base class behaviour.
 */
package com.ixrotor.etl.action.rmres;

import com.runqian.report4.usermodel.ReportGroup;
import com.runqian.report4.usermodel.SubReportConfig;
import com.runqian.report4.usermodel.SubReportMetaData;
import com.ixrotor.common.log.Logger;
import com.ixrotor.etl.action.rmres.util.RmResUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * 报表组单元格报表资源
 */
public class RmResInputGroup extends AbstractRmRes {
	
	@Override
	public Element getResAsElement(Map params) {
		String resDirStr = "/mis2/reportcenter/res/";
		Element element = super.getResAsElement(params);
		String filePath = localFileDir + fileName;
		
		 try
	     {
			 // A read or write failure is only logged, and the parameter files below are still
			 // collected.
			 ReportGroup rd = ReportGroup.read(filePath);
			 element = copyUseFile (rd, filePath, resDirStr, element);
			 ReportGroup.write(filePath, rd);
		 }catch (Exception e) {
			Logger.debug("无该资源文件");
		 }
		 try {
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
		return super.modifyResElement(element, newResId, parentResId, resGradePath,params);
	}

	/**
	 * Picks the "arg" file from the report resource folder and the "commonQryResId" file from the
	 * common query JSON folder as "<id>.json". It downloads each one that exists. No "_arg.json"
	 * lookup is done here.
	 */
	private Element copyUseFile(Element element) throws Exception {
		String res_path = ri.getResPath();		
		Map respathMap = getResArr(res_path);	
		Set set = respathMap.keySet();
		String path = "";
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
		return element;
	}
	
	
	
	public Element copyUseFile (ReportGroup rg, String filePath, String resDirStr, Element element) throws Exception {
		//获取子报表metadata
		SubReportMetaData srmd = rg.getReportMetaData();
		for (int i = 0; i < srmd.getSubReportCount(); i++){
			SubReportConfig subReportConfig = srmd.getSubReportConfig(i);
			byte urlType = subReportConfig.getURLType();
			String url = subReportConfig.getURL();
	        // Unlike the group resource, this cuts after the last "/", so ".../res/a.rpg" becomes
	        // "a.rpg" and the path below has a single slash.
	        if (1 == urlType) {
	            url = url.substring(url.lastIndexOf("/")+1);
	            subReportConfig.setURL(url);
	            subReportConfig.setURLType((byte) 0);
	        }
	        String	resServerargPath = resDirStr + url;
			setResPath(resServerargPath, sourceReportmisDir);
			// Existence is checked on the file system through File, not through reader.
			if (new File(remoteFileDir,fileName).exists()) {
				downloadFile();
    		    element = RmResUtil.addElementAndSetText(element, "filePath", resServerargPath);
			}
		}
    	return element;
	}
	
    /**
     * Splits "k=v" pairs after the last "?" into a map, where a later duplicate key wins and each
     * pair must contain "=".
     */
    private Map getResArr(String res_path){
		Map resMap = new HashMap();
		String[] resarr = res_path.substring(res_path.lastIndexOf("?")+1).split("&");
        for(int i =0;i<resarr.length;i++){
        	resMap.put(resarr[i].split("=")[0],resarr[i].split("=")[1]);
        }
		return resMap;
	}

}
