/*
 * Collects an input report resource by reading its res_path as query parameters and downloading
 * the parameter configuration files those parameters name. getResAsElement parses res_path with
 * getResArr and passes the map to copyUseFile, which adds each file it finds as a filePath entry.
 * modifyResElement renames the recorded files for a new id and rewrites res_path through the
 * inherited replaceId before handing over to the base class.
 */
package com.ixrotor.etl.action.rmres;

import com.ixrotor.etl.action.rmres.util.RmResUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * 填报表
 * 
 */
public class RmResSimpleInput extends AbstractRmRes{

	@Override
	public Element getResAsElement(Map params) {
		String resDirStr = "/mis2/reportcenter/res/";
		
		Element element = super.getResAsElement(params);
		String filePath = localFileDir+"/"+fileName;
		try {
			// Any parse or download failure is caught below, and the element is returned with only
			// the entries added so far.
			String res_path=this.ri.getResPath();
			Map resarr=getResArr(res_path);
			element = copyUseFile(filePath, resDirStr, element,resarr);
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
			String newFileName = fileName.replaceAll(oldResId, newResId);
			File newFile = new File(localFileDir + newFileName);
			File oldFile = new File(localFileDir + fileName);
			oldFile.renameTo(newFile);
		}
		
		//res_path中的文件名随文件改为新资源编号
		Element ResPathElement = (Element) element.selectSingleNode("table/res_path");
		// Uses the inherited replaceId to put the new id into the res_path text.
		ResPathElement.setText(replaceId(ResPathElement.getText(), oldResId, newResId));
		return super.modifyResElement(element, newResId, parentResId, resGradePath, params);
	}
		

	
	
	
	/**
	 * Rewrites the id-bearing parameters and joins every pair again with &, e.g. commonQryResId=Q1
	 * and arg=Q1_arg.raq with new id R2 give commonQryResId=R2 and arg=R2_arg.raq; pair order
	 * follows the HashMap, and an empty map makes substring(0, -1) throw.
	 */
	private String setResPath(Map resArr,String newResId){
		if(resArr.get("commonQryResId")!=null){
			resArr.put("commonQryResId", newResId);
		}
		if(resArr.get("arg")!=null){
			resArr.put("arg", newResId + "_arg.raq");
		}
		
		String new_respathString="";
		Set set=resArr.keySet();
		for(Object key:set){
			new_respathString=new_respathString+key.toString()+"="+resArr.get(key)+"&";
		}
		return new_respathString.substring(0,new_respathString.length()-1);
	}
	
	/**
	 * 复制参数配置文件
	 */
	
	private Element copyUseFile( String filePath, String resDirStr, Element element,Map resArr) throws Exception {
		
		
		
			//复制结构配置文件
			if(resArr.get("commonQryResId")!=null){
				// e.g. commonQryResId=Q1 gives Q1_arg.json under the report resource directory; it
				// is downloaded only if present in remoteFileDir.
				String file_arg_name =(String)resArr.get("commonQryResId")+"_arg.json";
				String resServerargPath = "/mis2/reportcenter/res/"+file_arg_name;
				setResPath(resServerargPath,sourceReportmisDir);
				if(new File(this.remoteFileDir,file_arg_name).exists()){
					downloadFile();
					String text1 = (localFileDir+"/"+file_arg_name).substring(localTempDir.length());
					element = RmResUtil.addElementAndSetText(element, "filePath", text1);
				}
			}
			
			//复制arg参数配置文件
			if(resArr.get("arg")!=null){
				// The arg value is used directly as the file name.
				String file_arg_name =(String)resArr.get("arg");
				String resServerargPath = "/mis2/reportcenter/res/"+file_arg_name;
				setResPath(resServerargPath,sourceReportmisDir);
				if(new File(this.remoteFileDir,file_arg_name).exists()){
					downloadFile();
					String text1 = (localFileDir+"/"+file_arg_name).substring(localTempDir.length());
					element = RmResUtil.addElementAndSetText(element, "filePath", text1);
				}
			}
			
			return element;
	}
	
	
	
	/**
	 * 解析res_path为Map
	 * @param res_path
	 * @return
	 */
	private Map getResArr(String res_path){
		Map resMap=new HashMap();
		// Only the text after the last ? is read, so a path without ? is parsed whole; e.g.
		// x.jsp?commonQryResId=Q1&arg=Q1_arg.raq gives {commonQryResId=Q1, arg=Q1_arg.raq}.
		String[] resarr=res_path.substring(res_path.lastIndexOf('?')+1).split("&");
		for(int i=0;i<resarr.length;i++){
			// A repeated key keeps its last value; a pair with no = has no [1] element and throws,
			// which getResAsElement catches.
			resMap.put(resarr[i].split("=")[0], resarr[i].split("=")[1]);
		}
		return resMap;
	}
}
