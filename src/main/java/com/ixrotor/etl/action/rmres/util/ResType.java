/*
 * Numeric resource type codes used in synchronisation, with classMap mapping each code to the
 * fully qualified name of its handler class. All 18 codes are distinct and each has one map entry.
 */
package com.ixrotor.etl.action.rmres.util;

import java.util.HashMap;
import java.util.Map;

public class ResType {

	//同步用到的资源类型
	public static final int COMPLEX = 18;//（复杂报表）
	public static final int COMMENQUERY = 10008;//自助表
	public static final int FAST = 12;//（）（快速报表）
	public static final int PIVOT = 14;//（普通交叉报表）
	public static final int FREE = 13;//（自由报表）
	public static final int COMBINE = 17;//（组合查询结果集）
	public static final int MOBILE = 10009;//（移动报表）
	public static final int STATISTICS = 4;//（统计分析）
	public static final int SIMPLEINPUT = 8;//（（数据录入）
	public static final int LINEINPUT = 16;//（单行录入）
	public static final int INPUTGROUP = 32;//（组合录入）
	public static final int STATISTICSGROUP = 64;//（）（组合统计）
	public static final int GROUP= 10010;//（组）
	public static final int DBDPANEL = 10;//（数据展现）
	public static final int DBDCOMPONENT = 11;//（图形组件）
	public static final int JSPREPORT = 128;//（Jsp报表）
	public static final int URLLINK = 21;//（超级链接）
	/**
	 * ResTreeView compares res_type with this value to mark nodes as directories.
	 */
	public static final int DIRECTORY = 256;//(目录)

	/**
	 * Keys are autoboxed Integer values, so lookups must pass an int or Integer; a String or Long
	 * key finds nothing.
	 */
	public static Map classMap = null;
	static{
		// The static block fills the map once, when the class is loaded, before any caller can
		// read it.
		classMap = new HashMap();
		classMap.put(COMPLEX, "com.ixrotor.etl.action.rmres.RmResComplex");
		classMap.put(COMMENQUERY, "com.ixrotor.etl.action.rmres.RmResCommenQuery");
		classMap.put(FAST, "com.ixrotor.etl.action.rmres.RmResFast");
		classMap.put(PIVOT, "com.ixrotor.etl.action.rmres.RmResPivot");
		classMap.put(FREE, "com.ixrotor.etl.action.rmres.RmResFree");
		classMap.put(COMBINE, "com.ixrotor.etl.action.rmres.RmResCombine");
		classMap.put(MOBILE, "com.ixrotor.etl.action.rmres.RmResMobile");
		classMap.put(STATISTICS, "com.ixrotor.etl.action.rmres.RmResStatistics");
		classMap.put(SIMPLEINPUT, "com.ixrotor.etl.action.rmres.RmResSimpleInput");
		classMap.put(LINEINPUT, "com.ixrotor.etl.action.rmres.RmResLineInput");
		classMap.put(INPUTGROUP, "com.ixrotor.etl.action.rmres.RmResInputGroup");
		classMap.put(STATISTICSGROUP, "com.ixrotor.etl.action.rmres.RmResStatisticsGroup");
		classMap.put(DBDPANEL, "com.ixrotor.etl.action.rmres.RmResDbdPanel");
		classMap.put(DBDCOMPONENT, "com.ixrotor.etl.action.rmres.RmResDbdComponent");
		classMap.put(JSPREPORT, "com.ixrotor.etl.action.rmres.RmResJspReport");
		classMap.put(URLLINK, "com.ixrotor.etl.action.rmres.RmResUrlLink");
		classMap.put(DIRECTORY, "com.ixrotor.etl.action.rmres.RmResDirectory");
		classMap.put(GROUP, "com.ixrotor.etl.action.rmres.RmResGroup");
		
	}

}
