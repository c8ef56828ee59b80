/*
 * Imports data sources and datasets from an XML file into a target database and file server.
 * execute connects the target adapters, reads the file name, datasource name and the two mode
 * flags from the parameters, then loads localTempDir/xmlName and passes each child of the root to
 * createData. createData may insert a t_datasource row, then for each dataset inserts a t_dataset
 * row and writes the dataset's xml and json files. Each file is written locally, read back through
 * serverFileAdapter and sent to outFileAdapter. The two flags decide whether the embedded
 * datasource is replaced by a given name and whether existing rows are skipped or replaced.
 */
package com.ixrotor.etl.action;

import com.ixrotor.common.log.Logger;
import com.ixrotor.etl.ETLContext;
import com.ixrotor.etl.action.rmres.util.DBUtils;
import com.ixrotor.etl.action.rmres.util.RmDataUtil;
import com.ixrotor.etl.action.rmres.util.T_dataset;
import com.ixrotor.etl.action.rmres.util.T_datasource;
import com.ixrotor.etl.action.rmres.util.ZipUrils;
import com.ixrotor.etl.actionInfo.ActionExcuteInfo;
import com.ixrotor.etl.actionInfo.IETLAction;
import com.ixrotor.etl.adapter.DatabaseAdapter;
import com.ixrotor.etl.adapter.ServerFileAdapter;
import com.ixrotor.etl.iadapterInfo.IFileAdapter;
import com.ixrotor.etl.iadapterInfo.ISourceAdapter;
import com.ixrotor.schedule.utils.PathUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class CreateDataResourceByXmlAction implements IETLAction {

	private String fileSeparator = File.separator;
	/**
	 * 目标文件服务器连接信息
	 */
	private ActionExcuteInfo outFileActionInfo;

	/**
	 * 目标数据库连接信息
	 */
	private ActionExcuteInfo outDbActionInfo;

	/**
	 * 目标数据库Adapter
	 */
	private DatabaseAdapter outDbAdapter;

	/**
	 * 目标文件服务器Adapter
	 */
	private IFileAdapter outFileAdapter;
	
	/**
	 * 服务器文件Adapter
	 */
	private IFileAdapter serverFileAdapter;

	/**
	 * 目标数据库链接
	 */
	private java.sql.Connection outDbConn;

	/**
	 * 目标文件服务器模板文件目录
	 */
	private String targetReportmisDir = "";
	
	/**
	 * Used in place of each data element's own name when removeType is set; comes from the second
	 * parameter.
	 */
	private String targetDatasourceName="";
	private boolean removeType;//为true时使用指定的数据源名称，不导入数据源
	private boolean againType;//为true时跳过已存在的记录
	
	/**
	 * XML名字
	 */
	private String xmlName = "";

	/**
	 * 服务器临时目录
	 */
	private String localTempDir = "";

	/**
	 * Only type 1 (target) adapters are kept, split by whether they are a DatabaseAdapter; both
	 * must be registered before execute, because init dereferences both.
	 */
	public void addAdapter(String name, int type, ISourceAdapter adapter,
			String description) {
		if (type == 1 && adapter instanceof DatabaseAdapter) {
			outDbActionInfo = new ActionExcuteInfo(name, type, adapter,
					description);
		} else if (type == 1
				&& !(adapter instanceof DatabaseAdapter)) {
			outFileActionInfo = new ActionExcuteInfo(name, type, adapter,
					description);
		}
	}

	public void execute(String params, ETLContext context) throws Exception {
		try {
			init(params);
			Document doc = ZipUrils.loadXML(this.localTempDir+fileSeparator+xmlName);
			Element rootElement = doc.getRootElement();
			// Each direct child of the root is treated as one data element holding an optional
			// datasource child and any number of dataset children.
			List<Element> datas = rootElement.elements();
			for (int i = 0; i < datas.size(); i++) {
				Element dataElement = datas.get(i);
				createData(dataElement);
			}
			// Removes the middleDir directory under localTempDir; the loaded XML at
			// localTempDir/xmlName is not removed here.
			ZipUrils.delFileOrDerectory(localTempDir + fileSeparator + "middleDir");
		} finally {
			if (outDbAdapter != null) outDbAdapter.close();
			if (outFileAdapter != null) outFileAdapter.close();
		}
	}
	
	
	/**
	 * 导入资源
	 * @param dataElement
	 * @throws Exception
	 */
	private void createData(Element dataElement) throws Exception {
		Element datasourceElement = (Element) dataElement.selectSingleNode("datasource");
		String datasourceName = "";
		// With removeType the datasource child is never inserted and every dataset is attached to
		// targetDatasourceName; otherwise the element's name attribute is used and its datasource
		// row is written first.
		if(removeType){
			datasourceName = this.targetDatasourceName;
		}else{
			 datasourceName = dataElement.attributeValue("name");
			insertDatasource(datasourceElement);
		}
		List<Element> datasets = dataElement.elements("dataset");
		for(int i=0;i<datasets.size();i++){
			// The table row is written before the files, and addxmlfile renames the dataset file
			// using the same datasourceName passed to insertDataset.
			Element datasetElement = datasets.get(i);
			insertDataset(datasetElement,datasourceName);
			addxmlfile(datasetElement,datasourceName);
			addjsonfile(datasetElement,datasourceName);
		}
	}
	
	/**
	 * 添加jsonFile文件
	 * @throws Exception 
	 */
	private void addjsonfile(Element datasetElement,String datasourceName) throws Exception{
		Element jsonElement = (Element) datasetElement.selectSingleNode("json");
		if(jsonElement!=null){
			String text = jsonElement.getText();
			String olddatasourceName = datasetElement.selectSingleNode("datasource_name").getText();
			String jsonName = checkRelativeName(jsonElement.attributeValue("name"));
			// jsonName is appended directly after "middleDir" with ".json" added, so a name such
			// as "/ds/a" gives localTempDir/middleDir/ds/a.json.
			String localpath = localTempDir +fileSeparator+ "middleDir" + jsonName+".json";
			String path = targetReportmisDir+fileSeparator+jsonName;
			path = path.replaceAll("\\\\","/");
			// Backslashes become slashes and doubled slashes collapse, so "D:\rep" plus "\" plus
			// "ds/old.a" becomes "D:/rep/ds/old.a", which splits into directory "D:/rep/ds/" and
			// file name "old.a".
			path = path.replaceAll("//", "/");
			String filepath = path.substring(0,path.lastIndexOf("/")+1);
			String filename = path.substring(path.lastIndexOf("/")+1);
			// The old datasource name in the file name is swapped for the new one, so "old.a" with
			// datasourceName "jxc" becomes "jxc.a"; the result is checked again for ".." segments.
			filename = checkRelativeName(filename.replaceAll(olddatasourceName, datasourceName));
			String type = datasetElement.selectSingleNode("type").getText();
			
			Logger.debug(text);
			// Only type "txt" is written as GBK; "xml" and every other type are written as UTF-8.
			if("txt".equals(type)){
				ZipUrils.writeFileGBK(text, localpath);
			}else if("xml".equals(type)){
				ZipUrils.writeFileUTF8(text, localpath);
			}else{
				ZipUrils.writeFileUTF8(text, localpath);
			}
			File jsonFile = new File(localpath);
			if (jsonFile.exists()) {
				// readFile returns a list whose first item is the byte length and second an
				// InputStream, and writeFile needs both; the stream is closed even if writeFile
				// throws.
				List list = this.serverFileAdapter.readFile(jsonFile.getParent(), jsonFile
						.getName());
				int length = Integer.parseInt(list.get(0).toString());
				InputStream is = (InputStream) list.get(1);
				try {
					this.outFileAdapter.writeFile(filepath, is, filename, length);
				} finally {
					is.close();
				}
			}
		}
	}
	
	/**
	 * 添加datasetFile文件
	 * @throws Exception 
	 */
	private void addxmlfile(Element datasetElement,String datasourceName) throws Exception{
		Element xmlElement = getUpdateElement(datasetElement, datasourceName);
		if(xmlElement!=null){
			// The first child of the xml element is the dataset definition that getUpdateElement
			// has just rewritten; an XML declaration is prepended before it is saved.
			Element textElement  = (Element) xmlElement.elements().get(0);
			String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \r\n" + textElement.asXML();
			
			String olddatasourceName = datasetElement.selectSingleNode("datasource_name").getText();
			String xmlFileName = checkRelativeName(xmlElement.attributeValue("name"));
			String localpath = localTempDir +fileSeparator + "middleDir" + xmlFileName;
			String path = targetReportmisDir+fileSeparator+xmlFileName;
			path = path.replaceAll("\\\\","/");
			path = path.replaceAll("//", "/");
			String filepath = path.substring(0,path.lastIndexOf("/")+1);
			String filename = path.substring(path.lastIndexOf("/")+1);
			filename = checkRelativeName(filename.replaceAll(olddatasourceName, datasourceName));
			
			ZipUrils.writeFileUTF8(text, localpath);
			File xmlFile = new File(localpath);
			if (xmlFile.exists()) {
				List list = this.serverFileAdapter.readFile(xmlFile.getParent(), xmlFile
						.getName());
				int length = Integer.parseInt(list.get(0).toString());
				InputStream is = (InputStream) list.get(1);
				try {
					this.outFileAdapter.writeFile(filepath, is, filename, length);
				} finally {
					is.close();
				}
			}
		}
		
	}
	
	/**
	 * Splits on both '/' and '\' and rejects any segment that is ".." after trimming, so "a/../b"
	 * throws while "a/..b" passes; null is returned as is.
	 */
	private static String checkRelativeName(String name) throws IOException {
		if (name != null) {
			String[] parts = name.replace('\\', '/').split("/");
			for (int i = 0; i < parts.length; i++) {
				if ("..".equals(parts[i].trim())) {
					throw new IOException("Invalid file name: " + name);
				}
			}
		}
		return name;
	}
	
	private void insertDataset(Element dataset,String datasourceName) throws SQLException{
		T_dataset d= RmDataUtil.getDatasetTableModle(dataset);
		String  configfile = d.getDataset_config_file();
		// The config file keeps its directory and is renamed to datasourceName.dataset_name.xml,
		// so "/cfg/x.xml" with "jxc" and dataset "ds1" becomes "/cfg/jxc.ds1.xml".
		configfile = configfile.substring(0, configfile.lastIndexOf("/")+1)+ datasourceName+"."+d.getDataset_name()+".xml";
		d.setDataresource_name(datasourceName);
		d.setDataset_config_file(configfile);
		String sql = RmDataUtil.getInsertSQL(d);
		//先查询是否存在，然后删除、
		PreparedStatement query = outDbConn.prepareStatement("select * from t_dataset where dataset_name=?");
		query.setString(1, dataset.attributeValue("name"));
		ResultSet rs = query.executeQuery();
		// An existing row with the same name is deleted and reinserted unless againType is set, in
		// which case it is left untouched; a missing row is always inserted.
		if(rs.next()){
			if(!againType){
				PreparedStatement delete = outDbConn.prepareStatement("delete from t_dataset where dataset_name=?");
				delete.setString(1, dataset.attributeValue("name"));
				delete.executeUpdate();
				delete.close();
				DBUtils.executeUpdate(outDbConn,  sql, RmDataUtil.getInsertValues(d));
			}
		}else{
			DBUtils.executeUpdate(this.outDbConn, sql, RmDataUtil.getInsertValues(d));
		}
		query.close();
	}
	
	/**
	 * Same replace-or-skip rule as insertDataset, but matched on the datasource name taken from
	 * the parsed model.
	 */
	private void insertDatasource(Element datasource) throws SQLException{
		T_datasource d= RmDataUtil.getDatasourceTableModle(datasource);
		String sql = RmDataUtil.getInsertSQL(d);
		//先查询是否存在，然后删除、
		PreparedStatement query = this.outDbConn.prepareStatement("select * from t_datasource where name=?");
		query.setString(1, d.getName());
		ResultSet rs = query.executeQuery();
		if(rs.next()){
			if(!againType){
				PreparedStatement delete = outDbConn.prepareStatement("delete from t_datasource where name=?");
				delete.setString(1, d.getName());
				delete.executeUpdate();
				delete.close();
				DBUtils.executeUpdate(outDbConn,  sql, RmDataUtil.getInsertValues(d));
			}
		}else{
			DBUtils.executeUpdate(this.outDbConn, sql, RmDataUtil.getInsertValues(d));
		}
		query.close();
		
	}
	
	/**
	 * Returns the dataset's xml child after rewriting its nested dataset in place: the name
	 * attribute is set to the dataset's name, the datasource attribute to the new name, and any
	 * file child gets the json name with the old datasource name replaced. Returns null when there
	 * is no xml child.
	 */
	private static Element getUpdateElement(Element element,String datasource) {// datasource为修改后名称
		Element otherFileElement = (Element) element.selectSingleNode("xml");
		if (otherFileElement == null) {// 配置文件缺失时导出的数据集没有xml
			return null;
		}
		Logger.debug(otherFileElement.asXML());
		Element dataset = (Element) otherFileElement.selectSingleNode("dataset");
		Element jsonElement = (Element) element.selectSingleNode("json");
		Element datasourceElement = (Element) element.selectSingleNode("datasource_name");
		String dataNameString = element.attributeValue("name");// dataset_name
		String sourceName = datasourceElement.getTextTrim();
		String filePathString = "";
		if (jsonElement != null) {
			filePathString = jsonElement.attributeValue("name");
		}
		// Without a json child the path stays "", so a file child is set to empty text.
		filePathString = filePathString.replaceAll(sourceName, datasource);
		 if (dataset!=null) {
			Element fileElement = (Element) dataset.selectSingleNode("file");
			dataset.addAttribute("name", dataNameString);
			dataset.addAttribute("datasource", datasource);
			if(fileElement!=null){
				fileElement.setText(filePathString);
			}
		}
		return otherFileElement;
	}
	
	
	private void init(String params) throws Exception {
		this.outDbAdapter = (DatabaseAdapter) outDbActionInfo.getAdpter();
		this.outFileAdapter = (IFileAdapter) outFileActionInfo.getAdpter();
		outDbAdapter.connect(outDbActionInfo.getDescription());
		outFileAdapter.connect(outFileActionInfo.getDescription());
		outDbConn = outDbAdapter.getConnection();
		if (null != params && !"".equals(params)) {
			analyzeParams(params);
		} else {
			throw new Exception("没有参数信息");
		}
	}
	
	private void analyzeParams(String params) {
		String[] paramsArr = params.split("&");
		this.xmlName = paramsArr[0];
		this.localTempDir = PathUtils.getAppRealPath() + fileSeparator
			+ "mis2" + fileSeparator + "etl" + fileSeparator
			+ "otherFiles";
		this.targetDatasourceName  = paramsArr[1];
		// Both flags are true only for the exact value "0": a third part of "0" sets removeType,
		// and a fourth part of "0" sets againType.
		this.removeType = paramsArr[2].equals("0");
		this.againType = paramsArr[3].equals("0");
		String outFileAdapDesc = outFileActionInfo.getDescription();
		// Keeps the text after the last comma of the file adapter description, or the whole
		// description when it contains no comma.
		this.targetReportmisDir = outFileAdapDesc.substring(outFileAdapDesc
				.lastIndexOf(",") + 1);
		this.serverFileAdapter = new ServerFileAdapter();
	}

	public static void main(String[] args) throws Exception {
		Document doc = ZipUrils.loadXML("D:\\test\\jjjjj_20121231111833216.xml");
		Element updated  = CreateDataResourceByXmlAction.getUpdateElement(doc.getRootElement(), "jxc");
		System.out.println(updated.asXML());

	}
	
}
