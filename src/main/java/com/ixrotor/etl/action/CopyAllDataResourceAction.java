/*
 * Copies chosen datasets, with their config and data files, from a source report repository to a
 * target one. Each dataset's t_dataset row is read from the input database, renamed, and written
 * to the output database. Its two files are then staged in a local temp folder and written to the
 * target directory. init must run first: it connects the four adapters and, through analyzeParams,
 * fills the name map, flags and directories that every later step reads from fields. close runs in
 * a finally block, so adapters are released even when a copy fails.
 */
package com.ixrotor.etl.action;

import com.ixrotor.etl.ETLContext;
import com.ixrotor.etl.action.rmres.util.DBUtils;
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
import com.ixrotor.schedule.utils.PathUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

public class CopyAllDataResourceAction implements IETLAction {
	
	private String fileSeparator = File.separator;
	
	private ActionExcuteInfo inFileActionInfo;
	
	private ActionExcuteInfo inDbActionInfo;
	
	private ActionExcuteInfo outFileActionInfo;
	
	private ActionExcuteInfo outDbActionInfo;
	
	private DatabaseAdapter inDbAdapter;
	
	private DatabaseAdapter outDbAdapter;
	
	private IFileAdapter inFileAdapter;
	
	private IFileAdapter outFileAdapter;
	
	private IFileAdapter serverFileAdapter;
	
	private Connection inDbConn;
	
	private Connection outDbConn;
	// 报表发布服务文件夹
	private String sourceReportmisDir = "";

	private String targetReportmisDir = "";
	// 源数据源
	private String sourceDatasourceName ="";
	//目标数据源
	private String targetDatasourceName ="";
	//覆盖/新增
	private boolean removeType = false;
	//同名记录已存在时是否跳过
	private boolean againType = false;
	/**
	 * Maps each source dataset name to its new name, filled from the first parameter segment;
	 * "sales-->sales2" stores key "sales" with value "sales2".
	 */
	private Map<String, String> DatasetNameMap = new HashMap<String, String>();
	// 临时文件夹
	private String tempDir = "";
	
	/**
	 * Routes the adapter by direction and kind: type 0 is input and 1 is output, split by whether
	 * it is a DatabaseAdapter. Other type values are ignored, and a second call for the same slot
	 * replaces the first.
	 */
	public void addAdapter(String name, int type, ISourceAdapter adapter,
			String description) {
		if (type == 0 && adapter instanceof DatabaseAdapter) {
			this.inDbActionInfo = new ActionExcuteInfo(name, type, adapter, description);
		}else if (type == 0 && !(adapter instanceof DatabaseAdapter)) {
			this.inFileActionInfo = new ActionExcuteInfo(name, type, adapter, description);
		}else if (type == 1 && adapter instanceof DatabaseAdapter) {
			this.outDbActionInfo = new ActionExcuteInfo(name, type, adapter, description);
		}else if (type == 1 && !(adapter instanceof DatabaseAdapter)) {
			this.outFileActionInfo = new ActionExcuteInfo(name, type, adapter, description);
		}
	}

	public void execute(String params, ETLContext context) throws Exception {
		try {
			init(params);
			Set<String> key = DatasetNameMap.keySet();
			for(String set : key){
				// Looks up the source row by the original dataset name, the map key, not the new
				// one.
				T_dataset t_dataset = RmDataUtil.getT_dataset(this.inDbConn, set);
			
				String xmlfilepath = t_dataset.getDataset_config_file();
				String datasetname = DatasetNameMap.get(set);
				// 新文件名: 数据源名字 + 数据集名称 + 后缀名
				String DatasourceName="";
				// 覆盖
				if (removeType) {
					// removeType is true when the fourth parameter is "0", so the copied row and
					// file names refer to the target datasource.
					DatasourceName = targetDatasourceName;
				} else {
					// Otherwise the source datasource name is kept, and its t_datasource row is
					// copied to the target first; this repeats once per dataset in the loop.
					DatasourceName = sourceDatasourceName;
					//重新加入数据源
					insertDatasource(againType);
				}
			
				// With DatasourceName "ds1" and datasetname "sales2" this gives "ds1.sales2.xml".
				String newconfigname = DatasourceName+"."+datasetname+".xml";
				String newxmlfilepath ="";
			
				// Keeps the source directory including its trailing slash: "/res/ds/old.xml"
				// becomes "/res/ds/ds1.sales2.xml". A path without "/" gives lastIndexOf -1,
				// leaving only the new name.
				newxmlfilepath = xmlfilepath.substring(0, xmlfilepath.lastIndexOf("/")+1)+newconfigname;
			
				String tosql = "insert into t_dataset(dataset_name,datasource_name,dataset_config_file,type,update_time,sys_back1,sys_back2,sys_back3) values(?,?,?,?,?,?,?,?)";
				Object[] datasetValues = {datasetname, DatasourceName, newxmlfilepath, t_dataset.getType(),
											t_dataset.getUpdate_time(), t_dataset.getSys_back1(),
											t_dataset.getSys_back2(), t_dataset.getSys_back3()};
			
				// When a row with the new name already exists, againType true leaves it untouched;
				// false deletes it and inserts the fresh values.
				if(recordExists(outDbConn, "select * from t_dataset where dataset_name=?", datasetname)){
					if (!againType) {
						runUpdate(outDbConn, "delete from t_dataset where dataset_name=?", datasetname); 
						runUpdate(outDbConn, tosql, datasetValues);
					}
				}else{
					runUpdate(outDbConn, tosql, datasetValues);
				}
			
				//判断数据集类型 得到后缀名  sql  txt xml json
				String type = t_dataset.getType();
				String newjsonname = "";
				String jsonfilepath="";
				if(type.equals("sql")){
					//目标jsonname 
					newjsonname = DatasourceName+"@"+datasetname+".json";
					jsonfilepath = xmlfilepath.substring(0, xmlfilepath.lastIndexOf("/")+1)+sourceDatasourceName+"@"+set+".json";
				}else if(type.equals("txt")){
					//目标jsonname 
					newjsonname = DatasourceName+"."+datasetname+"_txt.txt";
					jsonfilepath = xmlfilepath.substring(0, xmlfilepath.lastIndexOf("/")+1)+sourceDatasourceName+"."+set+"_txt.txt";
				}else if(type.equals("xml")){
					//目标jsonname 
					newjsonname = DatasourceName+"."+datasetname+"_xml.xml";
					jsonfilepath = xmlfilepath.substring(0, xmlfilepath.lastIndexOf("/")+1)+sourceDatasourceName+"."+set+"_xml.xml";
				}else{
					//目标jsonname 
					newjsonname = DatasourceName+"."+datasetname+".json";
					jsonfilepath = xmlfilepath.substring(0, xmlfilepath.lastIndexOf("/")+1)+sourceDatasourceName+"."+set+".json";
				}
			
			
				// The config file is copied before the data file, and both keep the source's
				// relative directory.
				copyxmlfile(xmlfilepath,newconfigname,datasetname,DatasourceName,newjsonname,type);
			
				copyjsonfile(jsonfilepath,newjsonname);
			}
		
			// The temp folder is deleted only after every dataset succeeds; an exception skips
			// this, though close still runs.
			ZipUrils.delFileOrDerectory(tempDir);
		} finally {
			//关闭
			close();
		}
	}

	/**
	 * Closes only the four adapters from init; each null check covers init failing before that
	 * field was assigned.
	 */
	private void close() throws SQLException {
		if (inDbAdapter != null) inDbAdapter.close();
		if (outDbAdapter != null) outDbAdapter.close();
		if (inFileAdapter != null) inFileAdapter.close();
		if (outFileAdapter != null) outFileAdapter.close();
	}

	/**
	 * The parameter shadows the field of the same name. The row is matched and copied by
	 * sourceDatasourceName, using the same skip-or-replace rule as datasets.
	 */
	private void insertDatasource(boolean againType) throws SQLException{
		T_datasource t_datasource = RmDataUtil.getT_datasource(this.inDbConn, sourceDatasourceName);
		String sql = "insert into t_datasource(name,config,update_time,sys_back1,sys_back2,sys_back3) values(?,?,?,?,?,?)";
		Object[] datasourceValues = {t_datasource.getName(), t_datasource.getConfig(),
		t_datasource.getUpdate_time(), t_datasource.getSys_back1(),
		t_datasource.getSys_back2(), t_datasource.getSys_back3()};
		//判断目标数据源名称是否已经存在
		if(recordExists(outDbConn, "select * from t_datasource where name=?", sourceDatasourceName)){
			if (!againType) {
				runUpdate(outDbConn, "delete from t_datasource where name=?", sourceDatasourceName); 
				runUpdate(outDbConn, sql, datasourceValues);
			}
		}else{
			runUpdate(outDbConn, sql, datasourceValues);
		}
	}

	/**
	 * Returns true when the query yields at least one row. The result set and statement are closed
	 * in nested finally blocks even if execution throws.
	 */
	private static boolean recordExists(Connection conn, String sql, String value) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			ps.setString(1, value);
			ResultSet rs = ps.executeQuery();
			try {
				return rs.next();
			} finally {
				rs.close();
			}
		} finally {
			ps.close();
		}
	}

	/**
	 * Every value is bound as text through String.valueOf; a null value is stored as NULL.
	 */
	private static void runUpdate(Connection conn, String sql, Object... values) throws SQLException {
		// Values fill placeholders 1..n in order, so their count and order must match the SQL.
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < values.length; i++) {
				ps.setString(i + 1, values[i] == null ? null : String.valueOf(values[i]));
			}
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
	//复制xml文件
	private void copyxmlfile(String filepath,String newfilename,String datasetname,String datasourcename,String otherfilename,String type) throws Exception{
		// Splits the stored path into name and directory: "/res/ds/old.xml" gives "old.xml" and
		// "/res/ds". The directory is then appended to both the source and target roots.
		String filename = filepath.substring(filepath.lastIndexOf("/")+1);
		filepath = filepath.substring(0, filepath.lastIndexOf("/"));
		
		// readFile returns a list whose element 0 is the byte length and element 1 is an open
		// stream; null means nothing is copied.
		List list  = inFileAdapter.readFile(this.sourceReportmisDir + filepath, filename);
		if(list!=null){
			//修改属性重新写xml 保存到临时文件路径
			int length = Integer.parseInt(list.get(0).toString());
			InputStream is = (InputStream)list.get(1);
			// Staged under the temp folder with the new name, so the XML can be edited before it
			// reaches the target.
			serverFileAdapter.writeFile(tempDir + filepath, is, newfilename, length);
			// For txt and xml datasets, the root gets the new name and datasource attributes. Its
			// file child is pointed at the renamed data file. Other types are copied unchanged.
			if("txt".equals(type) || "xml".equals(type)){
				Document doc= ZipUrils.loadXML(this.tempDir +filepath+"/"+newfilename);
				Element dataset = doc.getRootElement();
				dataset.addAttribute("name", datasetname);
				dataset.addAttribute("datasource", datasourcename);
				Element filElement = (Element) dataset.selectSingleNode("file");
				if(filElement!=null){
					//修改file标签
					filElement.setText(filepath+"/"+otherfilename);
				}
				ZipUrils.saveXml(doc, this.tempDir +filepath+"/"+newfilename);
			}
			//从临时文件路径写到目标项目
			List list1 = serverFileAdapter.readFile(tempDir + filepath, newfilename);
			int length1 = Integer.parseInt(list1.get(0).toString());
			InputStream is1 = (InputStream)list1.get(1);
			outFileAdapter.writeFile(targetReportmisDir+filepath, is1, newfilename, length1);
			is.close();
			is1.close();
		}
		
	}
	
	
	/**
	 * Same two-step copy through the temp folder as copyxmlfile, renaming the file but never
	 * editing its content.
	 */
	private void copyjsonfile(String jsonfilepath,String newjsonname) throws NumberFormatException, IOException, Exception{
		
		String filename = jsonfilepath.substring(jsonfilepath.lastIndexOf("/")+1);
		jsonfilepath = jsonfilepath.substring(0, jsonfilepath.lastIndexOf("/"));

		List list  = inFileAdapter.readFile(this.sourceReportmisDir + jsonfilepath, filename);
		if(list!=null){
			//保存到临时文件路径
			int length = Integer.parseInt(list.get(0).toString());
			InputStream is = (InputStream)list.get(1);
			serverFileAdapter.writeFile(this.tempDir +jsonfilepath, is, newjsonname, length);
			//从临时文件路径写到目标项目
			List list1 = serverFileAdapter.readFile(tempDir + jsonfilepath, newjsonname);
			int length1 = Integer.parseInt(list1.get(0).toString());
			InputStream is1 = (InputStream)list1.get(1);
			outFileAdapter.writeFile(targetReportmisDir+jsonfilepath, is1, newjsonname, length1);
			is.close();
			is1.close();
		}
	}

	/**
	 * All four slots must have been set through addAdapter, or the casts and connect calls fail.
	 * Adapters connect before params are checked, so empty params throws only after connecting,
	 * and execute's finally still closes them.
	 */
	private void init(String params) throws Exception {
		inDbAdapter = (DatabaseAdapter) inDbActionInfo.getAdpter();
		inFileAdapter = (IFileAdapter) inFileActionInfo.getAdpter();
		outDbAdapter = (DatabaseAdapter) outDbActionInfo.getAdpter();
		outFileAdapter = (IFileAdapter) outFileActionInfo.getAdpter();
		inDbAdapter.connect(inDbActionInfo.getDescription());
		inFileAdapter.connect(inFileActionInfo.getDescription());
		outDbAdapter.connect(outDbActionInfo.getDescription());
		outFileAdapter.connect(outFileActionInfo.getDescription());
		inDbConn = inDbAdapter.getConnection();
		outDbConn = outDbAdapter.getConnection();
		if (null != params && !"".equals(params)) {
			analyzeParams(params);
		}else {
			
			throw new Exception("没有参数信息");
			
		}
	}
	
	private void analyzeParams(String params) {

		// Expected format is "src1-->new1,src2-->new2&sourceDs&targetDs&removeFlag&againFlag";
		// fewer than five segments, or a pair without "-->", throws an index error.
		String[] paramsArr = params.split("&");

		String sourceSetStr = paramsArr[0];
		String[] sourceSetArr = sourceSetStr.split(",");

		for (int i = 0; i < sourceSetArr.length; i++) {
			String[] sourceSetnameArr = sourceSetArr[i].split("-->");
			DatasetNameMap.put(sourceSetnameArr[0], sourceSetnameArr[1]);
		}
		
		// The timestamp makes the temp folder distinct per run, so execute can delete it whole.
		tempDir = PathUtils.getAppRealPath() + fileSeparator + "mis2" + fileSeparator + "etl" + fileSeparator + "otherFiles" + fileSeparator + RmResUtil.getTimestamp();
		
		sourceDatasourceName = paramsArr[1];
		targetDatasourceName = paramsArr[2];
		// Both flags are true only for the exact text "0"; any other value means false.
		removeType = paramsArr[3].equals("0");
		againType = paramsArr[4].equals("0");
		String inFileAdapDesc = inFileActionInfo.getDescription();
		// The repository root is the last comma-separated field of the adapter description:
		// "a,b,/srv/reportmis" gives "/srv/reportmis".
		sourceReportmisDir = inFileAdapDesc.substring(inFileAdapDesc.lastIndexOf(",") + 1);
		String outFileAdapDesc = outFileActionInfo.getDescription();
		targetReportmisDir = outFileAdapDesc.substring(outFileAdapDesc.lastIndexOf(",") + 1);
		serverFileAdapter = new ServerFileAdapter();
	}

}
