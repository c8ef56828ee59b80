/*
 * Handles hyperlink resources. On export, the resource path without its query string names the
 * linked file, which is downloaded and recorded as filePath when it exists remotely. An XML list
 * of companion files, keyed by that file name, is then consulted and each listed file is fetched
 * the same way. On import, modifyResElement renames each downloaded local file by swapping the old
 * resource id for the new one, then rewrites table/res_path likewise before delegating to the base
 * class.
 */
package com.ixrotor.etl.action.rmres;

import com.ixrotor.etl.action.rmres.util.RmResUtil;
import com.ixrotor.etl.action.rmres.util.ZipUrils;
import com.ixrotor.schedule.utils.PathUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/** 
 *@param 超级链接
 */
public class RmResUrlLink extends AbstractRmRes{

	@Override
	public Element getResAsElement(Map params) {
		String resDirStr = "/mis2/reportcenter/res/";
		Element element = super.getResAsElement(params);
		
		//处理所使用的文件   
		String filePath = localFileDir + "/"  + fileName;
		try {
			// The companion list is read from otherFiles under the application path, named by the
			// xmlName parameter; if that file is absent the companion step is skipped.
			String xmlPath = PathUtils.getAppRealPath() + "/mis2/etl/otherFiles/" + params.get("xmlName");
			element = copyUseFile(filePath,resDirStr,element, xmlPath);
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		return element;
	}


	/**
	 * 修改资源Element对象，并重命名其中filePath对应的本地文件
	 * @param element Element对象
	 * @param newResId 新资源编号
	 * @param parentResId 父级编号
	 * @param resGradePath 资源层级路径
	 * @param params 参数
	 * @return 返回新的Element对象
	 */
	@Override
	public Element modifyResElement(Element element,String newResId,String parentResId,String resGradePath, Map params) {
		// initParams runs before the loop so the inherited directory and file fields are set for
		// this import.
		initParams(params);
		//重命名filePath中的文件
		List filePathList = element.selectNodes("filePath");
		String oldResId = element.attributeValue("id");
		for(int i=0; i < filePathList.size(); i++) {
			Element filePathElement = (Element) filePathList.get(i);
			String resServerPath =  filePathElement.getTextTrim();
			setResPath(resServerPath,sourceReportmisDir);
			//重命名文件
			String newFileName = fileName.replaceAll(oldResId,newResId);
			File newFile = new File(localFileDir + newFileName); 	//拼接相对路径
			File  oldFile = new File(localFileDir + fileName);		//拼接相对路径
			oldFile.renameTo(newFile);
		}
		
		//res_path中的文件名随文件改为新资源编号
		Element ResPathElement = (Element) element.selectSingleNode("table/res_path");
		ResPathElement.setText(replaceId(ResPathElement.getText(), oldResId, newResId));
		return super.modifyResElement(element, newResId, parentResId, resGradePath, params);
	}
	
	/**
	 * 
	 * @param filePath 本地文件路径
	 * @param resDirStr 资源目录
	 * @param element data
	 * @param xmlPath 其他文件xml路径
	 * @return
	 * @throws Exception
	 */
	public Element copyUseFile(String filePath,String resDirStr,Element element,String xmlPath) throws Exception {
		
		String respath = ri.getResPath();
		// "/mis2/x/link.jsp?id=1" becomes "/mis2/x/link.jsp"; a path with no '?' makes
		// substring(0, -1) throw, which getResAsElement catches and prints.
		String resServergraphPath = respath.substring(0,respath.lastIndexOf('?'));	//超级链接路径
		//设置资源路径、模块路径等
		setResPath(resServergraphPath,sourceReportmisDir);
		if(new File(remoteFileDir,fileName).exists() ) {
			//下载文件
			downloadFile();
			element = RmResUtil.addElementAndSetText(element, "filePath", resServergraphPath);
		}
		
		File otherfileXML = new File(xmlPath);
		if(otherfileXML.exists()){
			Document otherDoc = ZipUrils.loadXML(xmlPath);
			String fileNameString = resServergraphPath.substring(resServergraphPath.lastIndexOf('/') + 1);
			//从other.xml中找到需要的数据
			Element rootElement = otherDoc.getRootElement();
			List elementList =rootElement.elements();
			for(int i = 0;i<elementList.size();i++){
				Element oneElement = (Element) elementList.get(i);
				// Entries are matched on their name attribute against the link's file name; an
				// entry without that attribute throws NullPointerException.
				if(oneElement.attribute("name").getStringValue().equals(fileNameString)){
					//获取其他所有文件名
					String[] otherAllFileString = oneElement.getText().split(";");
					//处理文件
					for (int file = 0; file < otherAllFileString.length; file++) {
						//将路径中的文件名替换为其他文件名
						resServergraphPath = resServergraphPath.replaceAll(fileNameString, otherAllFileString[file]);
						// Each pass swaps the previous file name for the next one, so "/d/a.jsp"
						// with "b.js;c.css" becomes "/d/b.js" and then "/d/c.css"; tracking the
						// current name here is what makes the next swap match.
						fileNameString = otherAllFileString[file];
						setResPath(resServergraphPath,sourceReportmisDir);
						if(new File(remoteFileDir,fileName).exists() ) {
							//下载文件
							downloadFile();
							element = RmResUtil.addElementAndSetText(element, "filePath", resServergraphPath);
						}
					}
				}
			}
		}
		return element;
	}

};
