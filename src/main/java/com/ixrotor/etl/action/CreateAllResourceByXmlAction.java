/*
 * Applies a package built elsewhere to a target database and file server. execute connects both
 * target adapters and takes a zip name and resource id from the parameter string. It then calls
 * ZipUrils.jieyaZip on that zip in the local temp directory, loads middleDir/raq.xml and passes
 * the document through RmResFacade.modifyAllRes and then rmAllRes. paramsMap is how the facade
 * gets connections, adapters and paths, so analyzeParams must fill it before either facade call.
 */
package com.ixrotor.etl.action;

import com.ixrotor.common.log.Logger;
import com.ixrotor.etl.ETLContext;
import com.ixrotor.etl.action.facade.RmResFacade;
import com.ixrotor.etl.action.rmres.util.ZipUrils;
import com.ixrotor.etl.actionInfo.ActionExcuteInfo;
import com.ixrotor.etl.actionInfo.IETLAction;
import com.ixrotor.etl.adapter.DatabaseAdapter;
import com.ixrotor.etl.adapter.ServerFileAdapter;
import com.ixrotor.etl.iadapterInfo.IFileAdapter;
import com.ixrotor.etl.iadapterInfo.ISourceAdapter;
import com.ixrotor.schedule.utils.PathUtils;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;

public class CreateAllResourceByXmlAction implements IETLAction {

	/**
	 * 系统文件分隔符
	 */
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
	 * 目标文件服务器Adapter
	 */
	private IFileAdapter outFileAdapter;

	/**
	 * 服务器文件Adapter
	 */
	private IFileAdapter serverFileAdapter;

	/**
	 * 目标数据库Adapter
	 */
	private DatabaseAdapter outDbAdapter;

	/**
	 * 目标数据库链接
	 */
	private java.sql.Connection outDbConn;

	/**
	 * 目标文件服务器模板文件目录
	 */
	private String targetReportmisDir = "";

	/**
	 * 服务器临时目录
	 */
	public String localTempDir = "";

	/**
	 * 给当前资源分配的资源ID
	 */
	private String targetResId = "";

	/**
	 * 工程的绝对目录
	 */
	private String appAbsoluteDir = "";

	/**
	 * 拿一个xml 获得的压缩包名字
	 */
	private String targetZipName = "";

	/**
	 * 参数列表
	 */
	private Map paramsMap = new HashMap();

	/**
	 * Only type 1 (target) adapters are kept: a DatabaseAdapter becomes the database info and any
	 * other adapter the file info, and a repeat call of the same kind replaces the earlier one.
	 * Both kinds must be registered before execute, because init dereferences both.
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
			String middleDir = localTempDir + fileSeparator + "middleDir";
			// The middleDir built here is the same path stored under "localTempDir" in paramsMap,
			// so the facade calls work on the same directory.
			ZipUrils.jieyaZip(this.localTempDir + this.fileSeparator
					+ this.targetZipName, middleDir);
			Document doc = ZipUrils.loadXML(middleDir + this.fileSeparator
					+ "raq.xml");

			Logger.debug(doc.asXML());
			doc = RmResFacade.modifyAllRes(doc, paramsMap);
			Logger.debug(doc.asXML());
			RmResFacade.rmAllRes(doc, this.paramsMap);
			// Runs only when every step above succeeded; after an exception middleDir stays, while
			// the finally block still closes the adapters.
			ZipUrils.delFileOrDerectory(middleDir);
		} finally {
			closeAdpter();
		}
	}

	private void init(String params) throws Exception {
		this.outDbAdapter = (DatabaseAdapter) outDbActionInfo.getAdpter();
		this.outFileAdapter = (IFileAdapter) outFileActionInfo.getAdpter();
		// Both connections open before params is checked, so an empty params still connects and
		// then throws, and execute's finally closes them.
		outDbAdapter.connect(outDbActionInfo.getDescription());
		outFileAdapter.connect(outFileActionInfo.getDescription());
		outDbConn = outDbAdapter.getConnection();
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
	private void analyzeParams(String params) {
		String[] paramsArr = params.split("&");

		// Needs at least two '&' parts; for example "pkg.zip&res->42" gives targetZipName
		// "pkg.zip" and, from the text after "->", targetResId "42".
		this.targetZipName = paramsArr[0];
		this.targetResId = (paramsArr[1].split("->"))[1];
		String outFileAdapDesc = outFileActionInfo.getDescription();
		// Keeps the text after the last comma of the file adapter description, so "host,user,/rep"
		// gives "/rep"; with no comma lastIndexOf returns -1 and the whole description is kept.
		this.targetReportmisDir = outFileAdapDesc.substring(outFileAdapDesc
				.lastIndexOf(",") + 1);
		this.localTempDir = PathUtils.getAppRealPath() + fileSeparator
				+ "mis2" + fileSeparator + "etl" + fileSeparator
				+ "otherFiles";
		
		this.serverFileAdapter = new ServerFileAdapter();
		setParamsMap();
	}

	private void setParamsMap() {
		paramsMap.put("outDbConn", this.outDbConn);
		paramsMap.put("conn", this.outDbConn);
		paramsMap.put("serverFileAdapter", this.serverFileAdapter);
		paramsMap.put("outFileAdapter", this.outFileAdapter);
		paramsMap.put("targetReportmisDir", this.targetReportmisDir);
		paramsMap.put("targetResId", this.targetResId);
		paramsMap.put("appAbsoluteDir", this.appAbsoluteDir);
		paramsMap.put("localTempDir", localTempDir + this.fileSeparator
				+ "middleDir");
	}

	/**
	 * 关闭链接，销毁数据
	 */
	private void closeAdpter() {
		if (this.outDbAdapter != null) this.outDbAdapter.close();
		if (this.outFileAdapter != null) this.outFileAdapter.close();
	}

	public static void main(String[] args) {
	}
}
