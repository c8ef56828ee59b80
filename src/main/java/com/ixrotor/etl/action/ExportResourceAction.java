/*
 * Exports selected report resources and data set definitions as one zip file, driven by
 * Base64-encoded request parameters. execute calls init first, which opens the connection and
 * fills paramsMap with the local temp folder, connection, reader and writer. After that, execute
 * optionally writes raq.xml describing the requested resources, then optionally writes raq2.xml,
 * which groups data sets under datasource elements. Each data set element carries its config XML,
 * its data file text and its alias row. The temp folder is then zipped to the path from
 * getSavePath, and in all cases the folder is deleted and the connection closed.
 */
package com.ixrotor.etl.action;

import com.ixrotor.common.util.Base64Util;
import com.ixrotor.etl.action.facade.RmResFacade;
import com.ixrotor.etl.action.rmres.util.IOProvider;
import com.ixrotor.etl.action.rmres.util.RmDataUtil;
import com.ixrotor.etl.action.rmres.util.RmResUtil;
import com.ixrotor.etl.action.rmres.util.T_alias_dataset;
import com.ixrotor.etl.action.rmres.util.T_dataset;
import com.ixrotor.etl.action.rmres.util.T_datasource;
import com.ixrotor.etl.action.rmres.util.ZipUrils;
import com.ixrotor.ngr.alias.AliasManager;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.util.ConnectionManager;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * @Description 导出报表及数据元下所有资源
 */
public class ExportResourceAction {
	/**
	 * Holds the decoded isTime parameter; only the value "1" adds a timestamp to the zip name.
	 */
	private String isTime;
	/**
	 * Set in init and closed in the finally block of execute; every lookup helper below queries
	 * through it, so they only work during execute.
	 */
	private Connection DbConn;
	/**
	 * Decoded resourceId split on commas; its length sets how many placeholders getSqlParam
	 * produces.
	 */
	private String resIdArr[];
	private List resInfoList = new ArrayList();
	/**
	 * Stays null when the decoded dataSetName is empty; addDataSet then returns null as well.
	 */
	private String[] dataSetNames = null;
	/**
	 * Shared with RmResFacade and the zip helpers under the keys localTempDir, conn, reader and
	 * writer.
	 */
	@SuppressWarnings("rawtypes")
	private Map paramsMap = new HashMap();
	private String targetZipName;// 目标压缩包文件名
	private String targetZipDir;// 目标压缩包所在文件夹路径
	private String sourceDatasourceName;// 数据源(多个datasource文件合并为一个datasource.xml)
	private String sourceReportmisDir;// 服务器readlfile下的/ReportMis/目录路径
	/**
	 * Appended directly to the temp folder name in init, so the folder name changes with each
	 * timestamp.
	 */
	private String tempDir = RmResUtil.getTimestamp();// 服务器本地文件临时路径
	/**
	 * Used by addXmlElement and addJsonElement to open the source config and data files.
	 */
	private IDataReader reader;
	private IDataWriter writer;

	@SuppressWarnings("unchecked")
	public void execute(HttpServletRequest request) throws Exception {
		// Must run before anything else here, since DbConn, paramsMap and the target fields are
		// all filled by init.
		this.init(request);
		try {
			if ((null != request.getParameter("resourceId"))
					&& (!request.getParameter("resourceId").equals(""))) {
				// One placeholder per id, e.g. resourceId "a,b,c" gives "?,?,?"; the ids
				// themselves go to getOneFloorRes as resIdArr.
				String resIdParams = getSqlParam(); // 根据传递过来的资源Id，组合成sql字符串

				System.out.println(1234);
				String resSQL = "select * from t_res where res_id in ("
						+ resIdParams + ")"; // 查询节点下所有文件夹，文件
				this.resInfoList = RmResUtil.getOneFloorRes(resSQL, resIdArr,
						this.DbConn, this.resInfoList);

				Document doc = RmResFacade.getAllRes(this.resInfoList, this.paramsMap);
				// The temp folder may not exist yet, and saveXml writes into it; mkdir creates
				// only the last level of the path.
				if (!new File(this.paramsMap.get("localTempDir").toString())
						.exists()) {
					new File(this.paramsMap.get("localTempDir").toString()).mkdir();
				}
				ZipUrils.saveXml(doc, this.paramsMap.get("localTempDir")
						+ File.separator + "raq.xml"); // 将raq.xml写入临时文件夹
			}

			// Checks the raw request values, so this section runs when either parameter was sent
			// non-empty.
			if (((null != request.getParameter("dataRootName")) && (!request
					.getParameter("dataRootName").equals("")))
					|| ((null != request.getParameter("dataSetName")) && (!request
							.getParameter("dataSetName").equals("")))) {
				Document document = DocumentFactory.getInstance().createDocument();
				Element rootElement = document.addElement("data");
				// Splitting an empty string yields one empty name, which is why the branch below
				// tests for "" before using this array.
				String datasource[] = sourceDatasourceName.split(",");
				AliasManager aliasManager = AliasManager.getInstance();
				// The default alias code is passed down to look up each data set's alias row.
				String code = aliasManager.getDefAlias();
				if (!sourceDatasourceName.equals("")) { // 选择了数据源
					// Tracks data sets not yet placed; each one matched to a selected data source
					// is removed, and the rest are handled after the loop.
					Set<String> dataSet = addDataSet(dataSetNames);
					for (int i = 0; i < datasource.length; i++) { // 拿到数据源
						Element datasourceelement = DocumentFactory.getInstance()
								.createElement("datasource");
						datasourceelement.addAttribute("name", datasource[i]);
						datasourceelement
								.add(getDatasourceElement(datasource[i]));
						// 根据数据源存xum
						if(dataSet!=null){//判断是否选择了数据集
							for (String set : dataSetNames) {
								// Example: source ds1 selected with data sets a,b where a belongs
								// to ds1 and b to ds2; a is added under ds1 and removed from
								// dataSet, while b remains.
								if (checkDataSourceNameEquals(datasource[i], set)) {
									datasourceelement = addElement(datasourceelement,
											set, set, datasource[i],code);
									dataSet.remove(set);
								}
							}
						}
						rootElement.add(datasourceelement);
					}
					// Data sets whose source was not selected get their own datasource element per
					// source name; in the example, b creates a ds2 element.
					if(dataSet!=null&&dataSet.size()!=0){
					Map<String, Element> elementMap = new HashMap<String, Element>();
					for (String set : dataSet) {
						String datasourceName =getDataSourceNameByDataSet(set); 
						// The first data set of a source creates and registers the element; later
						// ones append to it, and since addElement changes the element in place its
						// return value can be ignored.
						if(!elementMap.containsKey(datasourceName)){
							Element datasourceelement = DocumentFactory.getInstance().createElement("datasource");
							datasourceelement.addAttribute("name", datasourceName);
							datasourceelement.add(getDatasourceElement(datasourceName));
							datasourceelement = addElement(datasourceelement,
									set, set, datasourceName,code);
							elementMap.put(datasourceName, datasourceelement);
							rootElement.add(datasourceelement);
						}
						else
							addElement(elementMap.get(datasourceName),set, set, datasourceName,code);
					}
					}
			
				} else { // 没有选择数据源
					// With no source chosen, every requested data set is grouped under its own
					// source in the same way as above.
					Map<String, Element> elementMap = new HashMap<String, Element>();
					for (String set : dataSetNames) {
						String datasourceName =getDataSourceNameByDataSet(set); 
						if(!elementMap.containsKey(datasourceName)){
							Element datasourceelement = DocumentFactory.getInstance().createElement("datasource");
							datasourceelement.addAttribute("name", datasourceName);
							datasourceelement.add(getDatasourceElement(datasourceName));
							datasourceelement = addElement(datasourceelement,
									set, set, datasourceName,code);
							elementMap.put(datasourceName, datasourceelement);
							rootElement.add(datasourceelement);
						}
						else
							addElement(elementMap.get(datasourceName),set, set, datasourceName,code);
					}
				}
				if (!new File(this.paramsMap.get("localTempDir").toString())
						.exists()) {
					new File(this.paramsMap.get("localTempDir").toString()).mkdir();
				}
				ZipUrils.saveXml(document, this.paramsMap.get("localTempDir")
						+ File.separator + "raq2.xml");
			}

			// 生成压缩包
			ZipUrils.yasuoZip(getSavePath(), (String) this.paramsMap.get("localTempDir"));
		} finally {
			// Runs even when zipping fails, so the temp folder and the connection are released
			// either way.
			ZipUrils.delFileOrDerectory((String) this.paramsMap.get("localTempDir")); // 删除生成的临时文件夹
			this.DbConn.close();
		}
	}

	/**
	 * Returns null for null or empty input, which callers read as no data sets chosen; repeated
	 * names collapse into one entry.
	 */
	private Set<String> addDataSet(String[] dataSetNames) {
		if(dataSetNames==null||dataSetNames.length==0) return null;
		Set<String> dataSet = new HashSet<String>();
		for(int i=0;i<dataSetNames.length;i++){
				dataSet.add(dataSetNames[i]);
		}
		return dataSet;
		
	}

	private void init(HttpServletRequest request) throws Exception {
		this.DbConn = ConnectionManager.getCurrConnection();
		Map<String, String> map = new HashMap<String, String>();
		
		
			// Each of the six parameters is Base64-decoded; later code reads only the decoded
			// values from this map.
			map.put("resourceId", Base64Util.Base64Decode(request.getParameter("resourceId")));
			map.put("dataRootName", Base64Util.Base64Decode(request.getParameter("dataRootName")));
			map.put("dataSetName", Base64Util.Base64Decode(request.getParameter("dataSetName")));
			map.put("targetZipName", Base64Util.Base64Decode(request.getParameter("targetZipName")));
			map.put("targetZipDir", Base64Util.Base64Decode(request.getParameter("targetZipDir")));
			map.put("isTime", Base64Util.Base64Decode(request.getParameter("isTime")));
		
		this.resIdArr = map.get("resourceId").split(",");
		// No separator sits between tempLocalDir and the timestamp, so the folder is a sibling
		// named tempLocalDir followed by the timestamp digits.
		this.paramsMap.put("localTempDir", PathUtils.getAppPhyPath()+ "/tempLocalDir" + this.tempDir);
		this.paramsMap.put("conn", this.DbConn);
		reader = IOProvider.getInputProvider();// 读数据
		writer = IOProvider.getOutputWriter();
		this.paramsMap.put("reader", reader);
		this.paramsMap.put("writer", writer);

		targetZipDir =  map.get("targetZipDir");
		targetZipName = map.get("targetZipName");
		isTime = map.get("isTime");
		

		sourceReportmisDir =PathUtils.getAppPhyPath();
		sourceDatasourceName = map.get("dataRootName");
		// dataSetNames is only assigned when the decoded value is non-empty.
		if (!map.get("dataSetName").equals("")) {
			this.dataSetNames = map.get("dataSetName").split(",");
		}
	}

	/**
	 * @description 根据传递过来的集合，组合成用sql语句查询的id
	 */
	private String getSqlParam() {
		// Produces one "?" per entry of resIdArr, joined by commas with none trailing; three ids
		// give "?,?,?".
		StringBuilder resIdsParam = new StringBuilder();
		for (int i = 0; i < this.resIdArr.length; i++) {
			resIdsParam.append("?");
			if (i < this.resIdArr.length - 1) {
				resIdsParam.append(",");
			}
		}
		return resIdsParam.toString();
	}



	/**
	 * @Description 将xml文件存入zip包中
	 * @param out zip输出流
	 * @throws IOException
	 */
	private void zipXml(ZipOutputStream out) throws IOException {
		// The entry is named targetZipName.xml and filled with the file of that name in
		// targetZipDir, copied one byte at a time.
		out.putNextEntry(new ZipEntry(this.targetZipName + ".xml"));
		String path = getPath(targetZipDir) + this.targetZipName + ".xml";
		FileInputStream in = new FileInputStream(new File(path));
		int b;
		while ((b = in.read()) != -1) {
			out.write(b);
		}
		in.close();
	}

	/**
	 * @Description 获取压缩包的存放路径
	 * @return 压缩包路径
	 */
	private String getSavePath() throws IOException {
		String times = "";
		if ("1".equals(isTime)) {
			// The suffix is an underscore plus digits running from the year down to milliseconds.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssS");
			times = "_" + sdf.format(new Date());
		}
		String path = getPath(targetZipDir);
		path = path + this.targetZipName + times + ".zip";
		// 压缩包只能写在目标文件夹内
		if (!new File(path).getCanonicalFile().getParentFile().equals(new File(targetZipDir).getCanonicalFile())) {
			throw new IOException("Invalid zip name: " + this.targetZipName);
		}
		return path;
	}

	/**
	 * Appends the platform separator unless the path already ends in a forward slash or backslash.
	 */
	private String getPath(String dirPath) {
		if ((!dirPath.endsWith("/")) && (!dirPath.endsWith("\\"))) {
			return dirPath + File.separator;
		}
		return dirPath;
	}
	private Element getDatasourceElement(String sourceDatasourceName)
			throws SQLException {
		// Loads the data source row by name and turns it into its XML element.
		T_datasource t_datasource = RmDataUtil.getT_datasource(this.DbConn,
				sourceDatasourceName);
		return RmDataUtil.getDatasourceTableElement(t_datasource);
	}
	

	/**
	 * 将数据集及其配置文件、数据文件、别名信息加入数据源节点
	 * @param rootElement 数据源节点
	 * @param datasetName 数据集名称
	 * @return 数据源节点
	 * @throws Exception
	 */
	private Element addElement(Element rootElement, String datasetName,
			String newdataNmae, String datasourceName, String code) throws Exception {
		// Callers pass the same name as datasetName and newdataNmae, so the renames below leave
		// names and paths unchanged.
		T_dataset dataset = RmDataUtil.getT_dataset(this.DbConn, datasetName);
		String configfile = dataset.getDataset_config_file();
		String olddataNmae = dataset.getDataset_name();
		String type = dataset.getType();
		// replaceAll treats the pattern as a regular expression, so the dot before xml matches any
		// character.
		String newconfigfile = configfile.replaceAll(olddataNmae + ".xml",
				newdataNmae + ".xml");
		dataset.setDataset_name(newdataNmae);
		dataset.setDataset_config_file(newconfigfile);
		// Built after the setters, so the element carries the possibly renamed name and config
		// path; the xml, json and alias children are then added in that order.
		Element datasetElement = RmDataUtil.getDatasetTableElement(dataset);
		datasetElement = addXmlElement(datasetElement, datasetName, newdataNmae, configfile, newconfigfile);
		datasetElement = addJsonElement(datasetElement, datasetName, newdataNmae, configfile, type);
		datasetElement = addAliasElement(datasetElement, code, datasourceName, datasetName);
		rootElement.add(datasetElement);
		return rootElement;
	}

	private Element addAliasElement(Element datasetElement, String code, String datasourceName, String datasetName) {
		// The element is added before the query, so on an SQLException it stays empty and the
		// export carries on.
		Element alias_Element = datasetElement.addElement("Alias_DataSet");
		try {
			T_alias_dataset t_alias_dataset = RmDataUtil.getT_Alias_Dataset(this.DbConn, datasetName, datasourceName, code);
			RmResUtil.addElementAndSetText(alias_Element, "a_name", t_alias_dataset.getA_name());
			RmResUtil.addElementAndSetText(alias_Element, "datasource_name", t_alias_dataset.getDatasource_name());
			RmResUtil.addElementAndSetText(alias_Element, "dataset_name", t_alias_dataset.getDataset_name());
			RmResUtil.addElementAndSetText(alias_Element, "alias", t_alias_dataset.getAlias());
			RmResUtil.addElementAndSetText(alias_Element, "sys_back1", t_alias_dataset.getSys_back1());
			RmResUtil.addElementAndSetText(alias_Element, "sys_back2", t_alias_dataset.getSys_back2());
			RmResUtil.addElementAndSetText(alias_Element, "sys_back3", t_alias_dataset.getSys_back3());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return datasetElement;
	}

	private Element addJsonElement(Element datasetElement, String datasetName,
			String newdatasetName, String filepath,String type) throws Exception {
		//初始化路径
		String dataSourceName = getDataSourceNameByDataSet(datasetName);
		String newfilepath = "";
				if("sql".equals(type)){
					filepath = filepath.substring(0, filepath.lastIndexOf("/")+1)+dataSourceName+"@"+datasetName+".json";
					newfilepath = filepath.replaceAll(datasetName+".json", newdatasetName+".json");
					
				}else if("txt".equals(type)){
					filepath = filepath.substring(0, filepath.lastIndexOf("/")+1)+dataSourceName+"."+datasetName+"_txt.txt";
					newfilepath = filepath.replaceAll(datasetName+"_txt.txt", newdatasetName+"_txt.txt");
					
				}else if("xml".equals(type)){
					filepath = filepath.substring(0, filepath.lastIndexOf("/")+1)+dataSourceName+"."+datasetName+"_xml.xml";
					newfilepath = filepath.replaceAll(datasetName+"_xml.xml", newdatasetName+"_xml.xml");
					
				}else{
			    filepath = filepath.substring(0, filepath.lastIndexOf("/")+1)+dataSourceName+"."+datasetName+".json";
				 newfilepath = filepath.replaceAll(datasetName+".json", newdatasetName+".json");
				}
		    //获取文本路径
		    String allpath = sourceReportmisDir + filepath;
		    // Backslashes become slashes and double slashes collapse, so the last-slash split
		    // below finds the file name.
		    allpath = allpath.replaceAll("\\\\","/");
			allpath = allpath.replaceAll("//", "/");
			String filename = allpath.substring(allpath.lastIndexOf("/")+1);
			// Removes the file name from the full path, leaving the folder that is passed to the
			// reader.
			String path = allpath.replaceAll(filename, "");
			String newfilename = filename.replaceAll(datasetName,newdatasetName);
			//获取本地
			String localDir = this.paramsMap.get("localTempDir").toString();
			localDir = localDir.replaceAll("\\\\","/");
			localDir = localDir.replaceAll("//", "/");
			//获取文本流
			InputStream is =reader.getInputStream(path + File.separator  + filename);
			// When the reader returns null, no json element is added for this data set.
			if(is!=null){
			String filePpath = localDir+File.separator+filename;
			OutputStream os = new FileOutputStream(filePpath);
			IOProvider.writeFile(is, os);
			is.close();
			os.close();
			Element jsonElement = DocumentFactory.getInstance().createElement("json");
			// The attribute holds the data file path after renaming, not the local temp path.
			jsonElement.addAttribute("name", newfilepath);
			//读取文件内容
			String doc ="";
			if(new File(filePpath).exists()){
				 // txt data is read as GBK; xml and all other types are read as UTF-8.
				 if("txt".equals(type)){
					doc = ZipUrils.readFileGBK(filePpath);
				}else if("xml".equals(type)){
					doc = ZipUrils.readFileUTF8(filePpath);
				}else{ 
					doc = ZipUrils.readFileUTF8(filePpath);
				}
			}
			jsonElement.setText(doc);
			datasetElement.add(jsonElement);
			}
		return datasetElement;
	}

	/**
	 * Copies the config file into the temp folder under the new name, parses that copy, and embeds
	 * its root element in an xml element named by newconfigfile.
	 */
	private Element addXmlElement(Element datasetElement, String datasetName,
			String newdatasetName, String filepath, String newconfigfile) throws Exception {
			//获取本地文件目录
		    String allpath = sourceReportmisDir + filepath;
			allpath = allpath.replaceAll("\\\\","/");
			allpath = allpath.replaceAll("//", "/");
			String filename = allpath.substring(allpath.lastIndexOf("/")+1);
			String path = allpath.replaceAll(filename, "");
			String newfilename = filename.replaceAll(datasetName,newdatasetName);
			String localDir = this.paramsMap.get("localTempDir").toString();
			localDir = localDir.replaceAll("\\\\","/");
			localDir = localDir.replaceAll("//", "/");
			//获取xml文件
			String datasetPath =path + filename; 
			InputStream is =reader.getInputStream(datasetPath);
			//生成xml文件
			if(!new File(localDir).exists())
		     new File(localDir).mkdir();
		  if(new File(localDir).exists()){
			   String filePath = localDir+File.separator+newfilename;
			 OutputStream os = new FileOutputStream(filePath);
			 IOProvider.writeFile(is, os);
			 is.close();
		     os.close();
		   //读取xml文件
			Element xmlElement = DocumentFactory.getInstance().createElement("xml");
			xmlElement.addAttribute("name", newconfigfile);
			// Parses the local copy rather than the source, so the embedded content matches what
			// was written into the temp folder.
			Document doc = ZipUrils.loadXML(filePath);
			xmlElement.add(doc.getRootElement());
			datasetElement.add(xmlElement);
		  }
		return datasetElement;
	}
	/**
	 * 判断指定的数据源是否为特定数据集的数据源
	 * @param datasourceName 数据源名称
	 * @param datasetName 数据集名称
	 * @return boolean
	 */
	public boolean checkDataSourceNameEquals(String datasourceName,String datasetName) throws SQLException {
		// Loads the data set row on each call and compares its source name exactly with
		// datasourceName.
		T_dataset t_dataset=RmDataUtil.getT_dataset(DbConn, datasetName);
		return t_dataset.getDataresource_name().equals(datasourceName);
	}
	/**
	 * 查询出数据集的数据源
	 * @param datasetName 数据集名称
	 * @return DataSouceName
	 */
	public String getDataSourceNameByDataSet(String datasetName) throws SQLException {
		// Each call runs a fresh lookup of the data set row and returns its source name.
		T_dataset t_dataset=RmDataUtil.getT_dataset(DbConn, datasetName);
		return t_dataset.getDataresource_name();
	}
	
	/**
	 * Linear exact-match search; returns false for an empty array.
	 */
	public boolean isInArray(String[] arr, String str) {
		for (int i = 0; i < arr.length; i++) {
			if (str.equals(arr[i]))
				return true;
		}
		return false;
	}
}
