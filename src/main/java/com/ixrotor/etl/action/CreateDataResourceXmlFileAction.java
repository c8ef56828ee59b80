/*
 * Builds one XML file that bundles a data source definition and a set of renamed datasets. The
 * data source and dataset rows come from a database connection, and the config, json, txt or xml
 * files come from a file adapter. execute calls init, which opens both adapters and parses the
 * '&'-separated parameter string; then addElement runs for each old-to-new dataset pair. Each file
 * is copied into a timestamped temp folder under the output directory and read back into the
 * document. That folder is deleted after the XML is saved, and the adapters are closed in
 * execute's finally block.
 */
package com.ixrotor.etl.action;

import com.ixrotor.common.log.Logger;
import com.ixrotor.etl.ETLContext;
import com.ixrotor.etl.action.rmres.util.RmDataUtil;
import com.ixrotor.etl.action.rmres.util.RmResUtil;
import com.ixrotor.etl.action.rmres.util.T_dataset;
import com.ixrotor.etl.action.rmres.util.T_datasource;
import com.ixrotor.etl.action.rmres.util.ZipUrils;
import com.ixrotor.etl.actionInfo.ActionExcuteInfo;
import com.ixrotor.etl.actionInfo.IETLAction;
import com.ixrotor.etl.adapter.DatabaseAdapter;
import com.ixrotor.etl.adapter.ServerFileAdapter;
import com.ixrotor.etl.iadapterInfo.IFileAdapter;
import com.ixrotor.etl.iadapterInfo.ISourceAdapter;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class CreateDataResourceXmlFileAction implements IETLAction{
	
	private ActionExcuteInfo inFileActionInfo;
	private ActionExcuteInfo inDbActionInfo;
	private DatabaseAdapter inDbAdapter ;
	private IFileAdapter inFileAdapter;
	private IFileAdapter serverFileAdapter;
	private Connection inDbConn;
	/**
	 * Text after the last comma of the file adapter's description, prefixed to every dataset file
	 * path.
	 */
	private String sourceReportmisDir = "";
	private String sourceDatasourceName = "";
	/**
	 * Maps old dataset name to new name and is filled by analyzeParams; being a HashMap, it gives
	 * datasets in no fixed order, and a repeated old name keeps only its last new name.
	 */
	private Map<String,String> DatasetNameMap = new HashMap<String,String>();
	private String XmlDir = "";
	private String XmlName = "";
	//临时文件目录
	private String tempDir ="";

	@Override
	public void addAdapter(String sAlias, int nType, ISourceAdapter adapter,
			String sSourceDesc) {
          // Only type-0 adapters are kept, split by class; a later call of the same kind replaces
          // the earlier one, and init needs one of each.
          if(nType == 0 && adapter instanceof DatabaseAdapter ){
        	  this.inDbActionInfo = new ActionExcuteInfo(sAlias,nType,adapter,sSourceDesc);
          }else if(nType == 0 && !(adapter instanceof DatabaseAdapter )){
        	  this.inFileActionInfo = new ActionExcuteInfo(sAlias,nType,adapter,sSourceDesc);
          }	 
	}

	@Override
	public void execute(String sProps, ETLContext ctx) throws Exception {
		try {
			//初始化数据资源
			init(sProps);
			//生成xml文件流
			Document doc = DocumentFactory.getInstance().createDocument();
			//生成根节点元素
			Element rootElement =  doc.addElement("data");
			
			//组装datasource节点
			Element  datasourceelement = DocumentFactory.getInstance().createElement("datasource");
			datasourceelement.addAttribute("name", sourceDatasourceName);
			// The datasource element gets its child from the datasource row looked up by the
			// parameter name.
			datasourceelement.add(getDatasourceElement(sourceDatasourceName));
			//组装datasource节点下的数据集内容
			Set<String> key= this.DatasetNameMap.keySet();
			for(String datasetName:key){
				//组装dataset下的内容
				datasourceelement = addElement(datasourceelement,datasetName,DatasetNameMap.get(datasetName));
			}
			rootElement.add(datasourceelement);
			//xml文件保存路径
			String savepath = (this.XmlDir+File.separator+this.XmlName+".xml").replace("//", "/");
			//保存文件
			ZipUrils.saveXml(rootElement, savepath);
			//删除目录
			ZipUrils.delFileOrDerectory(XmlDir+File.separator+ this.tempDir);
		} finally {
			//关闭连接
			this.closeAdpter();
		}
	}

	
	
	private Element getDatasourceElement(String datasourceName) throws SQLException {
	   T_datasource t_datasource = RmDataUtil.getT_datasource(inDbConn,datasourceName);
	   return RmDataUtil.getDatasourceTableElement(t_datasource);
	}



	private Element addElement(Element rootElement,String datasetName,String newdataNmae) throws Exception {
		T_dataset dataset = RmDataUtil.getT_dataset(inDbConn,datasetName);
		//数据集配置文件
		
		String configfile = dataset.getDataset_config_file();
		//获取数据源对应的数据集名称
		String olddataNmae = dataset.getDataset_name();
		String type = dataset.getType();
		// replaceAll treats the pattern as a regex, so with config "ds/a.xml", old "a" and new "b"
		// the result is "ds/b.xml".
		String newconfigfile = configfile.replaceAll(olddataNmae+".xml", newdataNmae+".xml");
		//更新数据集名称和配置文件路径
		dataset.setDataset_name(newdataNmae);
		dataset.setDataset_config_file(newconfigfile);
		
		// Built after the rename, so the row carries the new name and config path.
		Element datasetElement= RmDataUtil.getDatasetTableElement(dataset);
		//添加xml节点
		datasetElement = addXmlElement(datasetElement,datasetName,newdataNmae,configfile,newconfigfile);
		//添加json节点
		datasetElement = addJsonElement(datasetElement,datasetName,newdataNmae,configfile,type);
		rootElement.add(datasetElement);
		return rootElement;
	}



	
	
	
	private Element addJsonElement(Element datasetElement,
			String datasetName,String newdatasetName, String filepath, String type) throws Exception {
		String newfilepath ="";
		if("sql".equals(type)){
			filepath = filepath.substring(0, filepath.lastIndexOf("/")+1)+sourceDatasourceName+"@"+datasetName+".json";
			newfilepath = filepath.replaceAll(datasetName+".json",newdatasetName+".json");
		}else if("txt".equals(type)){
			filepath = filepath.substring(0, filepath.lastIndexOf("/")+1)+sourceDatasourceName+"."+datasetName+"_txt.txt";
			newfilepath = filepath.replaceAll(datasetName+"_txt.txt",newdatasetName+"_txt.txt");	
		}else if("xml".equals(type)){
			filepath = filepath.substring(0, filepath.lastIndexOf("/")+1)+sourceDatasourceName+"."+datasetName+"_xml.xml";
			newfilepath = filepath.replaceAll(datasetName+"_xml.xml",newdatasetName+"_xml.xml");
		}else{
			filepath = filepath.substring(0, filepath.lastIndexOf("/")+1)+sourceDatasourceName+"."+datasetName+".json";
			newfilepath = filepath.replaceAll(datasetName+".json",newdatasetName+".json");
		}
		String allpath = this.sourceReportmisDir+filepath;
		//兼容windows跟linux的路径
		allpath =allpath.replaceAll("\\\\", "/"); 
		// "C:\\rm" + "/mis/xml/a.xml" becomes "C:/rm/mis/xml/a.xml", giving filename "a.xml" and
		// path "C:/rm/mis/xml/".
		allpath = allpath.replaceAll("//", "/");
		String filename = allpath.substring(allpath.lastIndexOf("/")+1);
		String path = allpath.replaceAll(filename, "");
		// Replaces every occurrence of the old dataset name in the file name.
		String newfilename = filename.replaceAll(datasetName, newdatasetName);
		//兼容windows路径跟linux路径
		String localDir =XmlDir + File.separator+tempDir+File.separator+path;
		localDir =localDir.replaceAll("\\\\", "/"); 
		localDir = localDir.replaceAll("//", "/");
		
		// A non-null result holds the byte length at index 0 and the stream at index 1; null skips
		// the element entirely.
		List list = this.inFileAdapter.readFile(path, filename);
		if(list!=null){
			int length = Integer.parseInt(list.get(0).toString());
			InputStream is = (InputStream)list.get(1);
			this.serverFileAdapter.writeFile(localDir, is, newfilename, length);
			is.close();
		
			Element jsonElement = DocumentFactory.getInstance().createElement("json");
			jsonElement.addAttribute("name",newfilepath);
			String doc ="";
			// txt files are decoded as GBK; xml and every other type as UTF-8.
			if("txt".equals(type)){
				doc = ZipUrils.readFileGBK(localDir+newfilename);
			}else if("xml".equals(type)){
				doc = ZipUrils.readFileUTF8(localDir+newfilename);
			}else{
				doc = ZipUrils.readFileUTF8(localDir+newfilename);
			}
			
			Logger.debug(doc);
			// setText stores the file content as text, so markup inside it is escaped rather than
			// parsed.
			jsonElement.setText(doc);
			datasetElement.add(jsonElement);
		}
		
		return datasetElement;
	}



	private Element addXmlElement(Element datasetElement,
			String datasetName,String newdatasetName, String filepath,String newconfigfile) throws Exception {
		String allpath = this.sourceReportmisDir+filepath;
		//兼容windows跟linux的路径
		allpath =allpath.replaceAll("\\\\", "/"); 
		allpath = allpath.replaceAll("//", "/");
		String filename = allpath.substring(allpath.lastIndexOf("/")+1);
		String path = allpath.replaceAll(filename, "");
		String newfilename = filename.replaceAll(datasetName, newdatasetName);
		//兼容windows路径跟linux路径
		String localDir =this.XmlDir + File.separator+this.tempDir+File.separator+path;
		localDir =localDir.replaceAll("\\\\", "/"); 
		localDir = localDir.replaceAll("//", "/");
		
		List list = this.inFileAdapter.readFile(path, filename);
		if(list!=null){
			int length = Integer.parseInt(list.get(0).toString());
			InputStream is = (InputStream)list.get(1);
			this.serverFileAdapter.writeFile(localDir, is, newfilename, length);
			is.close();
			Element xmlElement = DocumentFactory.getInstance().createElement("xml");
			xmlElement.addAttribute("name", newconfigfile);
			// The copied config file is parsed and its root element is attached under the xml
			// node.
			Document doc = ZipUrils.loadXML(localDir+newfilename);
			xmlElement.add(doc.getRootElement());
			datasetElement.add(xmlElement);
		}
		
		return datasetElement;
	}

	/******
	 * 初始化数据
	 * 
	 */
	private void init(String sProps) throws Exception{
		// Casts fail with ClassCastException if addAdapter registered the wrong kinds.
		this.inDbAdapter = (DatabaseAdapter)inDbActionInfo.getAdpter();
		this.inFileAdapter = (IFileAdapter)inFileActionInfo.getAdpter();
		this.inDbAdapter.connect(inDbActionInfo.getDescription());
		this.inFileAdapter.connect(inFileActionInfo.getDescription());
		this.inDbConn = this.inDbAdapter.getConnection();
		// Connections are already open when an empty sProps raises this exception; execute closes them.
		if(null!= sProps &&!"".equals(sProps)){
			//解析参数
		   this.analyzeParams(sProps);
		}else{
			throw new Exception("没有参数信息");
		}
	}
	
	
	
	/******
	 * 解析参数，初始化相关参数
	 * 参数格式：旧数据集-->新数据集,...&数据源名称&xml目录&xml名称&是否追加时间戳
	 * @param sProps
	 *    
	 */
	private void analyzeParams(String sProps) {
		// "a-->b,c-->d&src&/out&res&true" yields map {a=b, c=d}, data source "src", directory
		// "/out" and name "res_" plus a timestamp; fewer than five parts or a pair without "-->"
		// throws ArrayIndexOutOfBoundsException.
		String[] paramsArr = sProps.split("&");
		//获取数据集参数信息
		String sourceSetStr = paramsArr[0];
		String[] sourceSetArr =sourceSetStr.split(",");
		for(int i=0;i<sourceSetArr.length;i++){
			String[] sourceSetnameArr = sourceSetArr[i].split("-->");
			this.DatasetNameMap.put(sourceSetnameArr[0], sourceSetnameArr[1]);
		}
		//获取源数据库名称
		 this.sourceDatasourceName = paramsArr[1];
		//获取目的xml文件路径
		 this.XmlDir = paramsArr[2];
		//获取xml名称
		
		if(paramsArr[4].equals("true")){
			//获取xml名称
			this.XmlName =paramsArr[3]+"_"+this.getTimestamp();
		}else{
			this.XmlName = paramsArr[3];
		}
		//获取临时文件目录
		this.tempDir = RmResUtil.getTimestamp();
		
		//获取源reportmis文件根目录
		String inFileAdapDesc = inFileActionInfo.getDescription();
		// A description "x,y,/data/rm" gives "/data/rm"; with no comma the whole description is
		// used.
		this.sourceReportmisDir = inFileAdapDesc.substring(inFileAdapDesc.lastIndexOf(",")+1);
		// Writes the local copies that addXmlElement and addJsonElement read back.
		serverFileAdapter = new  ServerFileAdapter();
	}
	
	/**
	 * Builds year plus two-digit month, day, hour, minute and second plus three-digit
	 * milliseconds; month 3 gives "03" and 5 ms gives "005".
	 */
	private String getTimestamp()
	{
		Calendar calendar = Calendar.getInstance();
		String year = Integer.toString(calendar.get(Calendar.YEAR));
		String month = panDuan(calendar.get(Calendar.MONTH) + 1);
		String day = panDuan(calendar.get(Calendar.DAY_OF_MONTH));
		String hour = panDuan(calendar.get(Calendar.HOUR_OF_DAY));
		String minute = panDuan(calendar.get(Calendar.MINUTE));
		String second = panDuan(calendar.get(Calendar.SECOND));
		String mill = String.format("%03d", calendar.get(Calendar.MILLISECOND));
		return year+month+day+hour+minute+second+mill;
	}
	
	
	/**
	 * Pads to two digits: 7 becomes "07", 12 stays "12".
	 */
	private String panDuan(int value){
		if(value < 10){
			return "0"+Integer.toString(value);
		}else{
		return Integer.toString(value);
		}
	}
	
	
	/**
	 * 关闭数据库及文件适配器
	 */
	private void closeAdpter(){
		// Null checks cover an init that failed before both adapters were assigned.
		if (this.inDbAdapter != null) this.inDbAdapter.close();
		if (this.inFileAdapter != null) this.inFileAdapter.close();
	}
	
	public static void main(String[] args) throws Exception {
		// Reads one GBK text file from a fixed local path and prints it to standard output.
		String doc = ZipUrils.readFileGBK("C:\\Program Files (x86)\\GEEZNV5.0\\tomcat\\webapps\\reportmis\\mis2\\dataManager\\xml\\其他数据源.jjjjjxnl_xml.xml");
	    System.out.println(doc );
	}

	
}
