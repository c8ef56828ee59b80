/*
 * Copies selected resources from a source resource repository under a target resource in another.
 * execute reads the chosen t_res rows from the input database and has RmResFacade build one XML
 * document describing them. The facade then renames entries against the output database and writes
 * them into the target. All connections, adapters, directories and ids reach the facade through
 * paramsMap, which analyzeParams fills and execute changes between steps. init must run before
 * anything else, and the adapters are closed in a finally block.
 */
package com.ixrotor.etl.action;

import com.ixrotor.common.log.Logger;
import com.ixrotor.etl.AdapterConfig;
import com.ixrotor.etl.ETLContext;
import com.ixrotor.etl.action.facade.RmResFacade;
import com.ixrotor.etl.action.rmres.util.IOProvider;
import com.ixrotor.etl.action.rmres.util.RmResUtil;
import com.ixrotor.etl.action.rmres.util.ZipUrils;
import com.ixrotor.etl.actionInfo.ActionExcuteInfo;
import com.ixrotor.etl.actionInfo.IETLAction;
import com.ixrotor.etl.adapter.DatabaseAdapter;
import com.ixrotor.etl.adapter.MySqlAdapter;
import com.ixrotor.etl.adapter.ServerFileAdapter;
import com.ixrotor.etl.iadapterInfo.IFileAdapter;
import com.ixrotor.etl.iadapterInfo.ISourceAdapter;
import com.ixrotor.schedule.utils.PathUtils;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;

/**
 * 整个资源树复制插件类
 */
public class CopyAllResourceAction implements IETLAction {

	private String fileSeparator = File.separator;

	private ActionExcuteInfo inFileActionInfo;

	private ActionExcuteInfo inDbActionInfo;

	private ActionExcuteInfo outFileActionInfo;

	private ActionExcuteInfo outDbActionInfo;

	private DatabaseAdapter inDbAdapter;

	private DatabaseAdapter outDbAdapter;

	private IFileAdapter inFileAdapter;

	private IFileAdapter outFileAdapter;

	private Connection inDbConn;

	private Connection outDbConn;

	//源报表服务文件夹
	private String sourceReportmisDir = "";
	//目标报表服务文件夹
	private String targetReportmisDir = "";
	
	private IFileAdapter serverFileAdapter;
	// 源资源编号
	private String resIds = "";
	// 源资源编号数组
	private String[] resIdArr;
	// 目标资源编号
	private String targetResId = "";
	//目标资源所属项目绝对路径
	private String appAbsoluteDir = "";
	// 临时文件夹
	private String tempDir = "";
	//整个资源树复制生成的xml名字
	private String xmlName = "";
	// 存放从源资源库读取出来的一层资源信息
	private List resInfoList = new ArrayList();
	
	private List newResInfoList = new ArrayList();
	// 存放封装的参数
	private Map paramsMap = new HashMap();

	/**
	 * Routes by direction (0 input, 1 output) and by whether the adapter is a DatabaseAdapter;
	 * other type values are ignored.
	 */
	public void addAdapter(String name, int type, ISourceAdapter adapter, String description) {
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
			// One placeholder per selected id, bound from resIdArr by getOneFloorRes.
			String resIdParams = getSqlParam();	
			//所有资源集合的sql
			String resSQL = "select * from t_res t where t.res_id in ("+ resIdParams +")";
			//从数据源取出来的所有一层新资源集合（有可能重名）
			resInfoList = RmResUtil.getOneFloorRes(resSQL, resIdArr, inDbConn, resInfoList);
			//一次生成xml文件，保存到临时文件夹，均是xml形式
			Document doc = RmResFacade.getAllRes(resInfoList,paramsMap);	
		
			// Logs the full generated document before and after renaming.
			Logger.debug(doc.asXML());
			//修改名字（有可能重名），此后在目标库上进行
			paramsMap.put("conn", outDbConn);
			// "conn" is switched from the input to the output connection here. The renaming step
			// then checks names against the target repository; it must happen before modifyAllRes.
			doc = RmResFacade.modifyAllRes(doc,paramsMap);
		
			Logger.debug(doc.asXML());
			//插入目标资源库中
			RmResFacade.rmAllRes(doc,paramsMap);
			// Reached only when every step succeeds; an exception leaves the temp folder in place.
			ZipUrils.delFileOrDerectory(tempDir);
		} finally {
			closeAdpter();
		}
	}

	/**
	 * Connects all four adapters before validating params, so a missing parameter still leaves
	 * them for closeAdpter in execute.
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
	
	/**
	 * 分析传进来的参数
	 * @param params
	 */
	private void analyzeParams(String params) {

		// Expected format is "name-->id,name-->id&name-->targetId&appDir[&xmlName]"; the fourth
		// segment is optional.
		String[] paramsArr = params.split("&");

		String sourceResStr = paramsArr[0];
		String[] sourceResArr = sourceResStr.split(",");
		String targetResStr = paramsArr[1];
		appAbsoluteDir = paramsArr[2];
		if (paramsArr.length>3) {
			xmlName = paramsArr[3];
		}
		//获取选中资源集合
		//源资源编号
		resIdArr = new String[sourceResArr.length];
		for(int i=0; i<sourceResArr.length; i++){
			// Only the id after "-->" is kept: "Sales-->101" stores "101".
			String tempStr = sourceResArr[i].split("-->")[1];
			resIds += tempStr+",";
			resIdArr[i] = tempStr;
		}
		if(resIds.endsWith(",")){
			resIds = resIds.substring(0, resIds.length()-1);
		}
		//目标资源编号
		targetResId = targetResStr.split("-->")[1];
		
		// A timestamped folder under the application path, so each run stages into its own
		// directory.
		tempDir = PathUtils.getAppRealPath() + fileSeparator + "mis2" + fileSeparator + "etl" + fileSeparator + "otherFiles" + fileSeparator + RmResUtil.getTimestamp();
		
		String inFileAdapDesc = inFileActionInfo.getDescription();
		sourceReportmisDir = inFileAdapDesc.substring(inFileAdapDesc.lastIndexOf(",") + 1);
		String outFileAdapDesc = outFileActionInfo.getDescription();
		targetReportmisDir = outFileAdapDesc.substring(outFileAdapDesc.lastIndexOf(",") + 1);
		serverFileAdapter = new ServerFileAdapter();
		setParamsMap();
	}
	
	/**
	 * 存放参数到map中
	 */
	private void setParamsMap(){
		// Must run after the directories and targetResId are set, which is why it ends
		// analyzeParams.
		paramsMap.put("inDbConn", inDbConn);
		paramsMap.put("outDbConn", outDbConn);
		// Starts as the input connection for reading source resources; execute later replaces it
		// with the output connection.
		paramsMap.put("conn", inDbConn);
		paramsMap.put("reader", IOProvider.getInputProvider());
		paramsMap.put("inFileAdapter", inFileAdapter);
		paramsMap.put("serverFileAdapter", serverFileAdapter);
		paramsMap.put("outFileAdapter", outFileAdapter);
		paramsMap.put("sourceReportmisDir", sourceReportmisDir);
		paramsMap.put("targetReportmisDir", targetReportmisDir);
		paramsMap.put("localTempDir", tempDir);
		paramsMap.put("targetResId", targetResId);
		paramsMap.put("appAbsoluteDir", appAbsoluteDir);
		paramsMap.put("xmlName", xmlName);
	}
	
	/**
	 * 根据选中资源的个数获得所取选中资源的信息，也就是sql中对应参数
	 * @return
	 */
	private String getSqlParam(){
		// For three ids this builds "?,?,?".
		StringBuilder resIdsParam = new StringBuilder();
		for (int i = 0; i < resIdArr.length; i++) {
			resIdsParam.append("?");
			if(i < resIdArr.length - 1){
				resIdsParam.append(",");
			}
		}
		return resIdsParam.toString();
	}
	
	/**
	 * 关闭四个适配器
	 */
	private void closeAdpter(){
		// Only the four configured adapters are closed, and each null check covers init failing
		// partway.
		if (inDbAdapter != null) inDbAdapter.close();
		if (outDbAdapter != null) outDbAdapter.close();
		if (inFileAdapter != null) inFileAdapter.close();
		if (outFileAdapter != null) outFileAdapter.close();
	}

	/**
	 * Registers adapter type descriptions with AdapterConfig, then runs the action with one
	 * MySqlAdapter in both database slots.
	 */
	public static void main(String[] args) throws Exception {
		Map m = new HashMap();
		String str1 = "{\"calssPath\":\"com.ixrotor.etl.adapter.DatabaseAdapter\",\"type\":1,\"params\":\"root,<password>,com.mysql.jdbc.Driver,jdbc:mysql://192.168.0.19:3306/gezdevelop?useUnicode=true&characterEncoding=gbk\",\"desc\":\"\",\"editUrl\":\"databaseAdapter.jsp\"}";
		String str2 = "{\"calssPath\":\"com.runqianapp.etl.adapter.DB2Adapter\",\"type\":1,\"params\":\"db2admin,<password>,com.ibm.db2.jcc.DB2Driver,jdbc:db2://192.168.0.115:50000/test2\",\"desc\":\"\",\"editUrl\":\"db2Adapter.jsp\"}";
		String str3 = "{\"calssPath\":\"com.runqianapp.etl.adapter.MySqlAdapter\",\"type\":1,\"params\":\"root,<password>,com.mysql.jdbc.Driver,jdbc:mysql://192.168.0.115:3306/test?useUnicode=true&characterEncoding=gbk\",\"desc\":\"\",\"editUrl\":\"mySqlAdapter.jsp\"}";
		String str4 = "{\"calssPath\":\"com.runqianapp.etl.adapter.OracleAdapter\",\"type\":1,\"params\":\"testUser1,<password>,oracle.jdbc.OracleDriver,jdbc:oracle:thin:@192.168.0.115:1521:orcl\",\"desc\":\"\",\"editUrl\":\"oracleAdapter.jsp\"}";
		String str5 = "{\"calssPath\":\"com.ixrotor.etl.adapter.SqlServerAdapter\",\"type\":1,\"params\":\"sa,<password>,com.microsoft.sqlserver.jdbc.SQLServerDriver,jdbc:sqlserver://192.168.0.115:1433;databaseName=mis2db224;charset=GBK\",\"desc\":\"\",\"editUrl\":\"sqlServerAdapter.jsp\"}";
		String str6 = "{\"calssPath\":\"com.runqianapp.etl.adapter.HsqlAdapter\",\"type\":1,\"params\":\"sa,<password>,org.hsqldb.jdbcDriver,jdbc:hsqldb:hsql://localhost:9001/gezdemo\",\"desc\":\"\",\"editUrl\":\"hsqlAdapter.jsp\"}";
		String str7 = "{\"calssPath\":\"com.runqianapp.etl.adapter.ShareFileAdapter\",\"type\":1,\"params\":\"127.0.0.1,admin,<password>\",\"desc\":\"\",\"editUrl\":\"shareFileAdapter.jsp\"}";
		String str8 = "{\"calssPath\":\"com.runqianapp.etl.adapter.FtpFileAdapter\",\"type\":1,\"params\":\"127.0.0.1,21,admin,<password>,0,0\",\"desc\":\"\",\"editUrl\":\"ftpFileAdapter.jsp\"}";
		String str9 = "{\"calssPath\":\"com.runqianapp.etl.adapter.ServerFileAdapter\",\"type\":1,\"params\":\"serverPath\",\"desc\":\"\",\"editUrl\":\"serverFileAdapter.jsp\"}";
		m.put("databaseAdapter",str1);
		m.put("db2Adapter",str2);
		m.put("mySqlAdapter",str3);
		m.put("oracleAdapter",str4);
		m.put("sqlServerAdapter",str5);
		m.put("hsqlAdapter",str6);
		m.put("shareFileAdapter",str7);
		m.put("ftpFileAdapter",str8);
		m.put("serverFileAdapter",str9);
		AdapterConfig.init(m);
		CopyAllResourceAction mdar = new CopyAllResourceAction();
		String des = "root,<password>,com.mysql.jdbc.Driver,jdbc:mysql://localhost:3306/gezdemo";
		MySqlAdapter mysqlAdapter= new MySqlAdapter();
		mdar.addAdapter("mySqlAdapter", 0, mysqlAdapter, des);
		mdar.addAdapter("mySqlAdapter", 1, mysqlAdapter, des);
		mdar.execute("ftpFileAdapter(192.168.0.124,raq,1,GEEZNV5.0/tomcat/webapps/reportmis);"
				   + "ftpFileAdapter(192.168.0.124,raq,1,GEEZNV5.0/tomcat/webapps/reportmis);"
				   + "10066;"
				   + 10065+";"
				   + "E:/FTPTest/GEEZNV5.0/tomcat/webapps/reportmis;"
				   + "E:/test/temp/1cde5p8vrfko3lsg3gubbhmc35", null);

	}

}
