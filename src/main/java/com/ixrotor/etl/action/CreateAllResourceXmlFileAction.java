/*
 * Builds an export package from a source system. execute connects the source database and file
 * adapters and reads the resource ids from the parameter string. It loads rows from t_res through
 * RmResUtil.getOneFloorRes and turns them into a Document with RmResFacade.getAllRes. That
 * Document is saved as raq.xml in a temp directory, ZipUrils.yasuoZip is called with the zip path
 * and that directory, and the directory is then deleted. paramsMap carries the connection,
 * adapters, reader and directory names to the facade, and analyzeParams fills it during init.
 */
package com.ixrotor.etl.action;

import com.ixrotor.common.log.Logger;
import com.ixrotor.etl.ETLContext;
import com.ixrotor.etl.action.facade.RmResFacade;
import com.ixrotor.etl.action.rmres.util.IOProvider;
import com.ixrotor.etl.action.rmres.util.RmResUtil;
import com.ixrotor.etl.action.rmres.util.ZipUrils;
import com.ixrotor.etl.actionInfo.ActionExcuteInfo;
import com.ixrotor.etl.actionInfo.IETLAction;
import com.ixrotor.etl.adapter.DatabaseAdapter;
import com.ixrotor.etl.adapter.ServerFileAdapter;
import com.ixrotor.etl.iadapterInfo.IFileAdapter;
import com.ixrotor.etl.iadapterInfo.ISourceAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;

public class CreateAllResourceXmlFileAction implements IETLAction {

	/**
	 * 源文件服务器连接信息
	 */
	private ActionExcuteInfo inFileActionInfo;
	/**
	 * 源数据库连接信息
	 */
	private ActionExcuteInfo inDbActionInfo;

	/**
	 * 源数据库Adapter
	 */
	private DatabaseAdapter inDbAdapter;

	/**
	 * 源文件服务器Adapter
	 */
	private IFileAdapter inFileAdapter;
    
	/**
	 * 服务器文件Adapter
	 */
	private IFileAdapter serverFileAdapter;
	
	/**
	 * 源数据库链接
	 */
	private Connection inDbConn;

	/**
	 * 源文件服务器模板文件目录
	 */
	private String sourceReportmisDir = "";

	/**
	 * 放置压缩包的目录
	 */
	private String targetZipDir = "";

	/**
	 * 压缩包名字
	 */
	private String targetZipName = "";

	/**
	 * 资源id
	 */
	private String resIds = "";
	
	/**
	 * 资源id列表
	 */
	private String[] resIdArr;
	
	private List resInfoList = new ArrayList();
	
	private String timeString = "";
	/**
	 * xml名字
	 */
	private String xmlName = "";

	/**
	 * 参数列表
	 */
	private Map paramsMap = new HashMap();
	
	/**
	 * Mirrors the target-side actions but keeps only type 0 (source) adapters: a DatabaseAdapter
	 * becomes inDbActionInfo and anything else inFileActionInfo, and both must be set before
	 * execute.
	 */
	public void addAdapter(String name, int type, ISourceAdapter adapter,
			String description) {
		if (type == 0 && adapter instanceof DatabaseAdapter) {
			inDbActionInfo = new ActionExcuteInfo(name, type, adapter,
					description);
		} else if (type == 0
				&& !(adapter instanceof DatabaseAdapter)) {
			inFileActionInfo = new ActionExcuteInfo(name, type, adapter,
					description);
		}
	}

	public void execute(String params, ETLContext context) throws Exception {
		try {
			init(params);
			// One "?" per id, so the IN list has exactly as many placeholders as resIdArr has
			// entries, which is passed alongside.
			String resIdParams = getSqlParam();
			String resSQL = "select * from t_res where res_id in (" + resIdParams
					+ ")";
			resInfoList = RmResUtil.getOneFloorRes(resSQL, resIdArr, inDbConn,resInfoList);
			Document doc = RmResFacade.getAllRes(resInfoList, paramsMap);
		
			Logger.debug(doc.asXML());
			// Creates the temp directory first so saveXml has a parent directory to write raq.xml
			// into.
			new File((String)paramsMap.get("localTempDir")).mkdirs();
			ZipUrils.saveXml(doc, (String)paramsMap.get("localTempDir") + File.separator+"raq.xml");
			// getSavePath gives targetZipDir (with a trailing separator ensured) plus
			// targetZipName plus ".zip".
			ZipUrils.yasuoZip(getSavePath(),(String)paramsMap.get("localTempDir"));
			ZipUrils.delFileOrDerectory((String)paramsMap.get("localTempDir"));
		} finally {
			closeAdpter();
		}
	}

	private void zipXml(ZipOutputStream out) throws IOException {
		out.putNextEntry(new ZipEntry(targetZipName + ".xml"));
		String path = getPath(targetZipDir) + targetZipName + ".xml";
		FileInputStream in = new FileInputStream(new File(path));
		int b;
		while ((b = in.read()) != -1) {
			out.write(b);
		}
		in.close();
	}

	private void init(String params) throws Exception {
		this.inDbAdapter = (DatabaseAdapter) inDbActionInfo.getAdpter();
		this.inFileAdapter = (IFileAdapter) inFileActionInfo.getAdpter();
		inDbAdapter.connect(inDbActionInfo.getDescription());
		inFileAdapter.connect(inFileActionInfo.getDescription());
		inDbConn = inDbAdapter.getConnection();
		// timeString is taken before analyzeParams because the zip name and the temp directory are
		// both built from it.
		this.timeString = RmResUtil.getTimestamp();
		if (null != params && !"".equals(params)) {
			analyzeParams(params);
		} else {
			throw new Exception("没有参数信息");
		}
	}

	/**
	 * 分析参数
	 * 
	 * @param params
	 */
	private void analyzeParams(String params) throws Exception {
		// Expected form is "ids&zipDir&zipName&flag[&xmlName]"; for example
		// "a-->12,b-->34&/out/&pack&true" gives resIdArr {"12","34"}, resIds "12,34" and
		// targetZipName "pack_" plus timeString.
		String[] paramsArr = params.split("&");
		String sourceResStr = paramsArr[0];
		String[] sourceResArr = sourceResStr.split(",");
		this.targetZipDir = paramsArr[1];
		// Only the exact string "true" appends the timestamp; any other value keeps paramsArr[2]
		// unchanged, and fewer than four parts throws ArrayIndexOutOfBoundsException.
		if(paramsArr[3].equals("true")){
			this.targetZipName = paramsArr[2]+"_"+ this.timeString; 
		}else{
			this.targetZipName = paramsArr[2];
		}
		this.resIdArr = new String[sourceResArr.length];
		for (int i = 0; i < sourceResArr.length; i++) {
			// Each entry must contain "-->"; the id is the text after the first one, so "a-->12"
			// yields "12".
			String tempStr = sourceResArr[i].split("-->")[1];
			 resIds = resIds + tempStr + ",";
			 resIdArr[i] = tempStr;
		}
		// Strips the comma that the loop appends after the last id.
		if (resIds.endsWith(",")) {
			resIds = resIds.substring(0, resIds.length() - 1);
		}
		if(paramsArr.length>4){
			this.xmlName = paramsArr[4];
		}

		String fileAdapDesc = inFileActionInfo.getDescription();
		this.sourceReportmisDir = fileAdapDesc.substring(fileAdapDesc
				.lastIndexOf(",") + 1);
		this.serverFileAdapter = new ServerFileAdapter();
		setParamsMap();

	}
	
	private void setParamsMap(){
		paramsMap.put("inDbConn", this.inDbConn);
		paramsMap.put("conn", this.inDbConn);
		paramsMap.put("reader", IOProvider.getInputProvider());
		paramsMap.put("inFileAdapter", this.inFileAdapter);
		paramsMap.put("sourceReportmisDir", this.sourceReportmisDir);
		paramsMap.put("targetZipDir", this.targetZipDir);
		paramsMap.put("targetZipName", this.targetZipName);
		paramsMap.put("serverFileAdapter", this.serverFileAdapter);
		// timeString is appended straight onto targetZipDir with no separator added, so the temp
		// directory's location depends on whether targetZipDir ends with one.
		paramsMap.put("localTempDir", targetZipDir +this.timeString);
		paramsMap.put("xmlName", this.xmlName);
	}

	private FileOutputStream getOutputSteam() {
		String path = getPath(targetZipDir);
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		path = path + targetZipName + ".xml";
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return out;
	}

	 /**
	  * For three ids this returns "?,?,?", and for an empty array it returns "".
	  */
	 private String getSqlParam(){
		 StringBuilder resIdsParam = new StringBuilder();
		 for(int i=0;i<this.resIdArr.length;i++){
			 resIdsParam.append("?");
			 if(i<resIdArr.length -1){
				 resIdsParam.append(",");
			 }
		 }
		 return resIdsParam.toString();
		 
	 }
	 
	 private String getSavePath(){
		 String path = getPath(targetZipDir);
		 path = path + targetZipName + ".zip";
		 return path;
	 }
	 
	 /**
	  * "/out" becomes "/out" plus File.separator, while "/out/" or "C:\out\" is returned
	  * unchanged, so callers can append a file name directly.
	  */
	 private String getPath(String dirPath) {
	        if (dirPath.endsWith("/") || dirPath.endsWith("\\")) {
	            return dirPath;
	        }
	        return dirPath + File.separator;
	    }

	/**
	 * 关闭链接，销毁数据
	 */
	private void closeAdpter() {
		if (this.inDbAdapter != null) this.inDbAdapter.close();
		if (this.inFileAdapter != null) this.inFileAdapter.close();
	}

	
}
