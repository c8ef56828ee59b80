/*
 * Exports and re-imports a line input resource whose res_path carries "commonQryResId" and "arg"
 * parameters. Export downloads the "<commonQryResId>_arg.json" file and the "arg" file from the
 * report resource folder. It records each file as a "filePath" child, given as a path relative to
 * localTempDir. Import renames the local file of each "filePath" entry to the new id, rewrites
 * res_path with replaceId, then defers to the base class.
 */
package com.ixrotor.etl.action.rmres;

import com.ixrotor.etl.action.rmres.util.RmResUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * 动态searchplus资源
 */
public class RmResLineInput extends AbstractRmRes {
	
	@Override
	public Element getResAsElement(Map params) {

		String resDirStr = "/mis2/reportcenter/res/";
		Element element = super.getResAsElement(params);
		String filePath = localFileDir + "/" + fileName;
		try {
			 	 // The parameters are parsed before copyUseFile so that it only looks up keys. A
			 	 // malformed res_path throws here and leaves the base element unchanged.
			 	 String res_path = ri.getResPath();
				 Map resarr = getResArr(res_path);
				 element = copyUseFile(filePath,resDirStr, element,resarr);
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
		initParams(params);
		List filePathList = element.selectNodes("filePath");
		String oldResId = element.attributeValue("id");
		for (int i=0; i<filePathList.size(); i++){
			Element filePathElement = (Element) filePathList.get(i);
			String resServerPath = filePathElement.getTextTrim();
			setResPath(resServerPath, sourceReportmisDir);
			//新文件
			String newFileName = fileName.replaceAll(oldResId, newResId);
			File newFile = new File(localFileDir + newFileName);
			//老文件
			File oldFile = new File(localFileDir + fileName);
			//将老文件重命名为新文件
			oldFile.renameTo(newFile);
			
		}
		//res_path中的文件名随文件改为新资源编号
		Element ResPathElement = (Element) element.selectSingleNode("table/res_path");
		ResPathElement.setText(replaceId(ResPathElement.getText(), oldResId, newResId));
		return super.modifyResElement(element, newResId, parentResId, resGradePath,params);
	}

	/**
	 * Each parameter is checked separately, so either file, both or neither may be added.
	 */
	private Element copyUseFile (String filePath,String resDirStr, Element element,Map resArr) throws Exception {
//公共查询参数
if(resArr.get("commonQryResId")!=null)
{   
	String file_arg_name = (String) resArr.get("commonQryResId") + "_arg.json";
	String resServerargPath="/mis2/reportcenter/res/" + file_arg_name;
	setResPath(resServerargPath, sourceReportmisDir);
	// Existence is tested with the name built from the parameter rather than with fileName.
	if(new File(remoteFileDir,file_arg_name).exists()){
		downloadFile();
		// The stored path drops the localTempDir prefix. For example, with localTempDir "/tmp/e"
		// and localFileDir "/tmp/e/res", "a_arg.json" becomes "/res/a_arg.json".
		String text1 = (localFileDir+"/"+ file_arg_name).substring(localTempDir.length());
		element = RmResUtil.addElementAndSetText(element, "filePath",text1);
	}
}


//图表描述参数
if(resArr.get("arg")!=null){
	String file_arg_name = (String) resArr.get("arg");
	String resServerargPath="/mis2/reportcenter/res/" + file_arg_name;
	setResPath(resServerargPath, sourceReportmisDir);
	if(new File(remoteFileDir,file_arg_name).exists()){
		downloadFile();
		String text1 = (localFileDir+"/"+ file_arg_name).substring(localTempDir.length());
		element = RmResUtil.addElementAndSetText(element, "filePath",text1);
	}
}
    return element;
	}

 /**
  * Builds a key/value map from the "k=v&k=v" text after the last "?" in res_path, where duplicate
  * keys keep the last value.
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
