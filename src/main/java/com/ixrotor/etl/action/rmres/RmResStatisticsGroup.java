/*
 * Exports a group statistics resource as an XML element built on the base class result. It reads
 * the report group file at localFileDir/fileName, cuts absolute subreport URLs down to bare file
 * names, downloads each subreport from the report resource directory, and adds its path as a
 * filePath child. It then writes the changed group back to the same file. A second pass parses the
 * query string of the resource path and, for the keys arg and commonQryResId, downloads the report
 * or JSON query file when it exists under remoteFileDir. Each download is preceded by setResPath,
 * because the inherited fileName and remoteFileDir are read right after it.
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
 *@param （非资源目录）
 */
public class RmResStatisticsGroup extends AbstractRmRes{
	
	@Override
	public Element getResAsElement(Map params) {
		//根目录
		String resDirStr = "/mis2/reportcenter/res/";
		Element element = super.getResAsElement(params);
		String filePath = localFileDir + "/" + fileName;
		try {
			//获取报表文件数据
			ReportGroup rd = ReportGroup.read(filePath);
			//处理所使用的文件
			element = copyUseFile(rd,filePath,resDirStr,element);
			
			//回写文件
			ReportGroup.write(filePath, rd);
		} catch (Exception e) {
			// A failure to read, process or write the group file is logged at debug level only,
			// and the second pass below still runs on the same element.
			Logger.debug("无该资源文件");
		}
		try {
			element = copyUseFile(element);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return element;
	}

	
	@Override
	public Element modifyResElement(Element element,
			String newResId, String parentResId, String resGradePath, Map params) {
		
		return super.modifyResElement(element, newResId, parentResId, resGradePath, params);
	}
	
	
	private Element copyUseFile(ReportGroup rd,String filePath,String resDirStr,Element element) {
		//获取子报表信息
		SubReportMetaData srmd = rd.getReportMetaData();
		//查看子表个数
		for (int i = 0; i < srmd.getSubReportCount(); i++) {
			//获取字表
			SubReportConfig subReportConfig = srmd.getSubReportConfig(i);
			// For URL type 1 (the absolute case) only the last path segment is kept, so
			// "a/b/sub.raq" becomes "sub.raq", and the type is reset to 0 before the group is
			// written back.
			byte urlType = subReportConfig.getURLType();
			Logger.debug(subReportConfig.getName()); 
			String url = subReportConfig.getURL(); 
			//处理绝对路径
			if(1 == urlType) {
				url = url.substring(url.lastIndexOf("/") + 1);
				subReportConfig.setURL(url);
				subReportConfig.setURLType((byte) 0);
			}
			//资源目录拼接
			String resServerargPath = resDirStr + url;
			//资源目录赋值
			setResPath(resServerargPath,sourceReportmisDir);
			//下载文件
			downloadFile();
			// One filePath entry is appended for every subreport, with no existence check like the
			// one the second pass makes.
			element = RmResUtil.addElementAndSetText(element, "filePath", resServerargPath);
			
		}
		return element;
	}
	
	/**
	 * 
	 * @param element 主表data数据
	 * @return
	 * @throws Exception
	 */
	private Element copyUseFile(Element element) throws Exception {

		String res_path = ri.getResPath();
		Map respathMap = getResArr(res_path);

		Set set = respathMap.keySet();
		String path = "";
		// Only the arg and commonQryResId keys are acted on and other keys are ignored; HashMap
		// iteration order decides the order of the added filePath entries.
		for (Object key : set) {

			if (key.equals("arg")) {
				path = "/mis2/reportcenter/res/" + respathMap.get(key);
				
				//资源目录赋值
				setResPath(path,sourceReportmisDir);
				if(new File(remoteFileDir,fileName).exists() ) {
					//下载文件
					downloadFile();
					element = RmResUtil.addElementAndSetText(element, "filePath", path);
				}
			}else if (key.equals("commonQryResId")) {	//关联自助
				
				path = "/mis2/commonQuery/json/" + respathMap.get(key) + ".json";
				//资源目录赋值
				setResPath(path,sourceReportmisDir);

				if(new File(remoteFileDir,fileName).exists() ) {
					//下载文件
					downloadFile();
					element = RmResUtil.addElementAndSetText(element, "filePath", path);
				}
				
			}
		}

		return element;
	}
	
	/**
	 * 
	 * @param res_path
	 * @return Map<String, String>  
	 */
	private   Map getResArr(String res_path) {
		// For "x.jsp?arg=a.raq&commonQryResId=99" this yields {arg=a.raq, commonQryResId=99}; with
		// no '?' the whole string is parsed, and a pair without '=' throws
		// ArrayIndexOutOfBoundsException.
		Map resMap = new HashMap();
		String[] resarr = res_path.substring(res_path.lastIndexOf('?') + 1)
				.split("&");
		for (int i = 0; i < resarr.length; i++) {
			resMap.put(resarr[i].split("=")[0], resarr[i].split("=")[1]);
		}
		return resMap;
	}
};
