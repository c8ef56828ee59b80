/*
 * Moves one resource between servers as an XML element plus its disk files. On export,
 * getResAsElement copies the resource's table row and its hyperlink rows into the element. If the
 * resource's disk file is non-empty, it also copies that file into a local temp directory and
 * records it as a filePath child. modifyResElement rewrites IDs, parent, grade path and file names
 * for the new position. rmResElement then inserts the rows into the target database and uploads
 * each recorded file. All transfers read the path fields last set by setResPath, so each
 * downloadFile or uploadFile must directly follow the setResPath call for its file.
 */
package com.ixrotor.etl.action.rmres;

import com.runqian.mis2.sysmanage.resmanage.domain.ResInfo;
import com.runqian.mis2.util.ReadConfInfo;
import com.ixrotor.common.log.Logger;
import com.ixrotor.etl.action.rmres.util.DBUtils;
import com.ixrotor.etl.action.rmres.util.IOProvider;
import com.ixrotor.etl.action.rmres.util.ResRelationInfo;
import com.ixrotor.etl.action.rmres.util.ResType;
import com.ixrotor.etl.action.rmres.util.RmResUtil;
import com.ixrotor.ngr.data.model.MyLink;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.util.ConnectionManager;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Holds per-resource working state that is shared by all methods; subclasses override the element
 * methods and call setResPath and downloadFile again to add further files.
 */
public  abstract class AbstractRmRes{
	/**
	 * Set from the ResInfo in getResAsElement; subclasses use it to build names of dependent
	 * files.
	 */
	public int resId = 0; // 当前资源ID
	public int oldResId = 0; // 上一个资源ID
	public ResInfo ri = null; // 当前操作的资源对象
	public IDataReader reader = null; // 数据读取对象
	public IDataWriter writer = null; // 数据写入对象
	public Connection conn = null;
	public String sourceReportmisDir = ""; // 源服务器应用发布路径
	public String targetReportmisDir = ""; // 目标服务器应用发布路径
	/**
	 * Not defaulted when absent from params, so callers supply it before any path is built.
	 */
	public String localTempDir = ""; // 本地文件存放目录
	/**
	 * After setResPath this is absolute: the app physical path, then the reportmis dir, then the
	 * middle directory of the resource path.
	 */
	public String remoteFileDir = ""; // 资源文件在应用发布目录下的相对路径 remote目录
	public String localFileDir = ""; // 资源文件在本地的存放路径 localTemp目录
	public String fileName = ""; // 存放的文件名
	public String appAbsoluteDir = "";
	

	// 从参数中初始化连接、读写对象和目录
	public  void initParams(Map params){
		// A missing or closed inDbConn is replaced by the current connection and written back to
		// params, so later calls with the same map reuse it.
		conn = (Connection) params.get("inDbConn");
		try {
			if (conn==null||conn.isClosed()) {
				conn = ConnectionManager.getCurrConnection();
				params.put("inDbConn",conn);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// A non-null "conn" entry takes precedence for this object, while params keeps the
		// inDbConn value.
		if (params.get("conn") != null) {
			conn = (Connection) params.get("conn");
		}
		reader = (IDataReader) params
				.get("reader");
		writer = (IDataWriter) params
				.get("writer");
		// Only the writer has a fallback; reader has none, so params must carry one before any
		// download.
		if (writer == null) {
			try {
				writer = IOProvider.getOutputWriter();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		sourceReportmisDir = (String) params
				.get("sourceReportmisDir");
		if (sourceReportmisDir == null) {
			sourceReportmisDir = "";
		}
		targetReportmisDir = (String) params
				.get("targetReportmisDir");
		// With no target dir, restore writes back under the same reportmis dir the export read
		// from.
		if (targetReportmisDir == null) {
			targetReportmisDir = sourceReportmisDir;
		}
		localTempDir = (String) params.get("localTempDir");
		appAbsoluteDir = (String) params
				.get("appAbsoluteDir");
		if (appAbsoluteDir == null) {
			appAbsoluteDir = "";
		}
	}
	
	// 准备好当前资源的磁盘路径
	public void setResPath(String resServerPath,String reportmisDir) {
		resServerPath = resServerPath.replaceAll("\\\\", "/");
		resServerPath = resServerPath.replaceAll("//", "/");
		// middleDir keeps the trailing slash: "\mis2\demo\bm.grd" becomes "/mis2/demo/bm.grd",
		// middleDir "/mis2/demo/" and fileName "bm.grd". With no slash at all, lastIndexOf gives
		// -1, middleDir is empty and fileName is the whole path.
		String middleDir = resServerPath.substring(0, resServerPath
				.lastIndexOf("/") + 1);
		remoteFileDir = reportmisDir + middleDir; // remote目录
		fileName = resServerPath.replace(middleDir, "");
		localFileDir = localTempDir + middleDir; // localTemp中文件目录
		// Concatenating a null app path yields the text "null", which this replaceAll strips; it
		// removes that text anywhere in the joined path.
		remoteFileDir = (PathUtils.getAppPhyPath() + remoteFileDir).replaceAll(
				"null", "");
	}
	
	/**
	 * Same as above except the local directory is localTempDir plus the given mid instead of the
	 * source middle directory, so local and remote layouts can differ.
	 */
	public void setResPath(String resServerPath,String reportmisDir,String mid) {
		resServerPath = resServerPath.replaceAll("\\\\", "/");
		resServerPath = resServerPath.replaceAll("//", "/");
		String middleDir = resServerPath.substring(0, resServerPath
				.lastIndexOf("/") + 1);
		remoteFileDir = reportmisDir + middleDir; // remote目录
		fileName = resServerPath.replace(middleDir, "");
		localFileDir = localTempDir + mid; // localTemp中文件目录
		remoteFileDir = (PathUtils.getAppPhyPath() + remoteFileDir).replaceAll(
				"null", "");
	}
	
	// 根据文件的路径从remote目录下复制文件到当前应用程序的localTemp目录下
	public boolean downloadFile() {
		boolean result = false;
		InputStream is =null;
		OutputStream os =null;
		try {
			String remotePath = remoteFileDir + "/" + fileName;
			String mode = ReadConfInfo.getPropery("conf_intoDB");
			// In conf_intoDB mode "1" the reader gets the path cut back to its /mis2 part, see
			// convertPath.
			if("1".equals(mode)){
				remotePath=convertPath(remotePath);
			}
			is = reader.getInputStream(remotePath);
			if (!(new File(localFileDir).exists())) {
				new File(localFileDir).mkdirs();
			}
	
			os = new FileOutputStream(localFileDir + "/" + fileName);
			// A null stream still leaves an empty local file, and result is still set to true.
			if (is != null) {
				// .raq names and names ending in "rpg" go through writeRaqFile; every other file
				// is copied byte for byte by writeFile.
				if (fileName.endsWith(".raq") || fileName.endsWith("rpg")) {
					IOProvider.writeRaqFile(is, os);
				} else {
					IOProvider.writeFile(is, os);
				}
			}
			os.flush();
			if (is != null)
				is.close();
			if (os != null)
				os.close();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 将路径中的"\\"替换为"/"，并截取从"/mis2"开始的部分；Windows下仅当路径含":"时截取
	 * */
	public static String convertPath(String path){
		// Example: on Linux "/opt/app/mis2/a.raq" gives "/mis2/a.raq"; on Windows
		// "D:\app\mis2\a.raq" becomes "D:/app/mis2/a.raq" and then "/mis2/a.raq", while a path
		// without ":" keeps its full form.
		String osName = System.getProperty("os.name");
		path=path.replaceAll("\\\\", "/");
		if (osName != null && osName.startsWith("Windows")) {
			if(path.contains(":") && path.contains("/mis2")){
				path=path.substring(path.indexOf("/mis2"));
			}
		} else {
			if(path.indexOf("/mis2")!=-1){
				path=path.substring(path.indexOf("/mis2"));
			}
		}
		return path;
	}
	
	// 从源服务器返回资源的XML元素
	public  Element getResAsElement(Map params){
		// 初始化一些参数，主要是输入流和输出流
		initParams(params);
		Element element =null;
		// 从上一级方法里传送来的当前操作的资源的缓存对象
		ResInfo ri = (ResInfo) params.get("resInfo");
		this.ri = ri;
		resId = ri.getResID();
		element = DocumentFactory.getInstance().createElement("res");
		element.addAttribute("id", resId + "");
		element.add(RmResUtil.getResTableElement(ri));
		// 取得远程服务器应用发布路径的文件数据
		String resServerPath = ri.getResServerPath(); // 当前资源在源服务器上的存放路径，相对于应用发布路径而言
		// pivot和jsbb报表的资源文件取.xml
		if (resServerPath.contains("/pivot")||resServerPath.contains("/fastReport/jsbb/reportFiles/")) {
			// Replaces every ".raq", e.g. "/mis2/pivot/7.raq" becomes "/mis2/pivot/7.xml".
			resServerPath=resServerPath.replace(".raq", ".xml");
		}
		if ((!"".equals(resServerPath)) && (null != resServerPath)) {
			setResPath(resServerPath,sourceReportmisDir); // 准备好当前资源的磁盘路径
			// 在localTemp中准备好相应目录
			try {
				// This stream only probes whether the remote file has content.
				InputStream is = null;
				String mode = ReadConfInfo.getPropery("conf_intoDB");
				String remoteDir =remoteFileDir +"/" + fileName;
				if("1".equals(mode)){
					remoteDir=convertPath(remoteDir);
				}
				is = reader.getInputStream(remoteDir);
				// Only a non-empty file is downloaded and listed as filePath; the probe is closed
				// first because downloadFile opens its own stream. Without a filePath child,
				// rmResElement uploads nothing for this resource.
				if(is!=null&&is.available()!=0){
					is.close();
					downloadFile();
					element = RmResUtil.addElementAndSetText(element,"filePath", resServerPath);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		// Hyperlink rows are appended whether or not a file was found.
		List<MyLink> links = DBUtils.getLinkData(Integer.toString(resId), conn);
		for (int i = 0; i < links.size(); i++) {
			element.add(RmResUtil.getLinkTableElement(links.get(i)));
		}
		return element;
	}
	
	/**
	 * 修改资源元素内容
	 * @param element 资源元素节点
	 * @return 处理后元素
	 * */
	public  Element modifyResElement(Element element,String newResId,String parentResId,String resGradePath,Map params){
		initParams(params);
		// Read before the id attribute is overwritten below; every replaceId call depends on it.
		String oldResId = element.attributeValue("id"); // 旧资源ID
		// 得到当前资源文件的路径，准备好磁盘文件
		Element resServerPathElement = (Element) element
				.selectSingleNode("table/res_server_path");
		String resServerPath = resServerPathElement.getTextTrim();
		setResPath(resServerPath,sourceReportmisDir); // 准备好当前资源的磁盘路径
		// 修改文件名
		if ((!"".equals(resServerPath)) && (null != resServerPath)) {
			// 将LocalTemp目录中文件名改名为新文件名
			String newFileName = replaceId(fileName, oldResId, newResId);
			// The rename must come before the filePath loop, whose existence check relies on the
			// old-named local file being gone.
			File newFile = new File(localFileDir + newFileName);
			File oldFile = new File(localFileDir + fileName);
			oldFile.renameTo(newFile);
		}
		// 资源文件处理完毕，下面修改当前资源元素
		// 修改res_id，就是该元素的ID元素
		element.setAttributeValue("id", newResId);
		// 修改table/res_id，保持与id一致
		Element resIdElement = (Element) element
				.selectSingleNode("table/res_id");
		resIdElement .setText(newResId);
		// 修改table/res_fatherid，将父ID修改为新的父ID
		Element resFatherIdElement = (Element) element
				.selectSingleNode("table/res_fatherid");
		resFatherIdElement.setText(parentResId);
		// 修改table/res_gradepath，将gradepath修改为传来的gradepath
		Element resGradePathElement = (Element) element
				.selectSingleNode("table/res_gradepath");
		// Drops one leading comma: ",1,5," becomes "1,5,".
		if (resGradePath.startsWith(",")) {
			resGradePath = resGradePath.substring(1);
		}
		resGradePathElement.setText(resGradePath);
		// 资源文件的相对路径，如： /mis2/demo/bm.grd
		resServerPathElement.setText(replaceId(resServerPath, oldResId, newResId));
		String res_type = element.selectSingleNode("table/res_type").getText();
		List filePathList = element.selectNodes("filePath");
		for (int i = 0; i < filePathList.size(); i++) {
			Element filePathElement = (Element) filePathList.get(i);
			String text = filePathElement.getTextTrim();
			setResPath(text,sourceReportmisDir);
			// 只改写已改名的文件的路径：LocalTemp中仍有同名文件的保持原样
			if(!(String.valueOf(ResType.GROUP).equals(res_type)&&text.endsWith(".raq")) && !new File(localFileDir + fileName).exists()){
				filePathElement.setText(replaceId(text, oldResId, newResId));
			}
		}
		
		Logger.debug(element.asXML());
		
		// Every table/link_url is pointed at the new resource ID.
		List link_urlElements = element.selectNodes("table/link_url");
		for (int i = 0; i < link_urlElements.size(); i++) {
			Element link_urlElement = (Element) link_urlElements.get(i);
			link_urlElement.setText(newResId);
		}
		// If the parent element directly holds a t_res table whose res_type is not 256, its
		// res_fatherid replaces the parentResId written above in this element's t_res table.
		Element dbdFatherIdElement = (Element) element.getParent().selectSingleNode("table[@name='t_res'][res_type!='256']/res_fatherid");
		if (dbdFatherIdElement!=null) {
			Element componentElement = (Element) element.selectSingleNode("table[@name='t_res']/res_fatherid");
			if (componentElement!=null) {
				componentElement.setText(dbdFatherIdElement.getTextTrim());
			}
		}
		// 资源节点处理完毕
		return element;
	}
	
	/**
	 * 将路径中文件名里作为整数出现的旧资源ID替换为新资源ID，目录不变；已含新ID的文件名不会再被替换
	 */
	public static String replaceId(String path, String oldResId, String newResId) {
		// Only the file name part changes, and only whole-number matches: "/mis2/12/12_a12.raq"
		// with old "12", new "345" gives "/mis2/12/345_a345.raq", while "112" would stay.
		int pos = path.lastIndexOf("/") + 1;
		return path.substring(0, pos) + path.substring(pos).replaceAll("(?<![0-9])" + oldResId + "(?![0-9])", newResId);
	}

	/**
	 * 从元素还原资源到服务器
	 * @param element 当前操作的资源元素
	 */
	public  void rmResElement(Element element,Map params) {
		initParams(params);
		// 保存资源信息到数据库
		Element resTableElement = (Element) element.selectSingleNode("table[@name='t_res']");
		// The t_res table becomes a ResInfo that is inserted and then cached only if the insert
		// does not throw.
		ResInfo ri = RmResUtil.getResInfoByElement(resTableElement);
		String sql = RmResUtil.getInsertSQL(ri);
		try {
			DBUtils.executeUpdate(conn, sql);
			RmResUtil.addResToCache(ri);
		} catch (SQLException e) { 
			e.printStackTrace();
		}
		List link_urlElements = element.selectNodes("table[@name='t_hyperlink']");
		MyLink link =null;
	   for (int i = 0; i < link_urlElements.size(); i++) { 
	        Element link_urlElement = (Element) link_urlElements.get(i); 
	        link = RmResUtil.getMyLinkByElement(link_urlElement);
         // A hyperlink whose short link already exists in the database is not inserted again.
         if (!DBUtils.exist(conn,link.getShortLink())) { 
        	 String linksql = RmResUtil.getInsertSQL(link); 
        	 try {
				DBUtils.executeUpdate(conn, linksql);
			} catch (SQLException e) {
				 e.printStackTrace();
			} 
          } 
      } 
		// 保存资源文件到相应文件夹
		List filePathList = element.selectNodes("filePath");
		for (int i = 0; i < filePathList.size(); i++) {
			Element filePathElement = (Element) filePathList.get(i);
			String resServerPath = filePathElement.getTextTrim();
			// Paths with a ".." segment are skipped and never uploaded.
			if (hasParentSegment(resServerPath)) {
				continue;
			}
			// Uses the target dir, while the local copy is found under the same relative path the
			// export used.
			setResPath(resServerPath,targetReportmisDir); // 准备好当前资源的磁盘路径
			uploadFile();
		}
	}
	
	private static boolean hasParentSegment(String path) {
		if (path == null) {
			return false;
		}
		// Both slash kinds split segments: "a/../b" and "a\ ..\b" are true, "a..b" is false; null
		// is false.
		for (String part : path.replace('\\', '/').split("/")) {
			if ("..".equals(part.trim())) {
				return true;
			}
		}
		return false;
	}

	// 根据文件的路径从localTemp目录下复制文件到远程服务器应用的remote目录下
	public boolean uploadFile() {
		boolean result = false;
		InputStream is =null;
		OutputStream os = null;
		try {
			is = new FileInputStream(localFileDir + 
					(localFileDir.endsWith("/")?"":"/") + fileName);
			// The remote dir is always cut to its /mis2 part here, unlike downloadFile, which does
			// so only in mode "1".
			String remoteDir = convertPath(remoteFileDir);
			os = writer.getOutputStream(remoteDir + 
					(remoteDir.endsWith("/")?"":"/")+ fileName);
			if (fileName.endsWith(".raq") || fileName.endsWith(".rpg")) {
				IOProvider.writeRaqFile(is, os);
			} else {
				IOProvider.writeFile(is, os);
			}
			//上传的文件日期为上传时间 
			writer.updateFileLastModifyTime(convertPath(remoteFileDir) + "/" + fileName, new Date());
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed whether the copy succeeded or not.
			try {
				if (is != null) is.close();
				if (os != null) os.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 更新资源引用关系，默认原样返回传入的元素集合。
	 * @param rt
	 * @param names
	 * @param paramsMap
	 * @param elementList
	 * @return List 引用关系元素的集合
	 */
	public  List updateCiteRelation(ResRelationInfo rt,Map<String,String> names,Map paramsMap,List elementList){
		// Default keeps the elements unchanged; subclasses may override it.
		return elementList;
	}
	
	/**
	 * 得到同级资源的树形结构数据，默认返回null
	 * @param e 同级资源的在备份文件内容
	 * @param paramsMap 参数
	 * @return List 同级资源的树形结构数据
	 */
	public List getSameLevelRes(Element e,Map paramsMap) {
		// Default has no same-level tree and returns null.
		return null;
	}
}
