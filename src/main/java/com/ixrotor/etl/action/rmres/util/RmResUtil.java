/*
 * Copies resource-tree rows (t_res) and hyperlink rows (t_hyperlink) between a database, dom4j XML
 * elements and the resource cache. Rows come in through getResInfoByRs as ResInfo objects and go
 * out either as literal INSERT statements from the two getInsertSQL overloads or as <table>
 * elements. The element builders and the element readers must use the same child names, or the XML
 * round trip breaks. reomveComplex re-homes one record: it takes a fresh id, rebuilds the grade
 * path under the new parent, rewrites its paths and inserts it. The class holds no state, and
 * getTimestamp with panDuan builds time stamps.
 */
package com.ixrotor.etl.action.rmres.util;

import com.runqian.mis2.sysmanage.resmanage.domain.ResInfo;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.etl.action.rmres.AbstractRmRes;
import com.ixrotor.mis2.resourcetree.ResourceCacheOperator;
import com.ixrotor.mis2.resourcetree.ResourceInfo;
import com.ixrotor.ngr.data.model.MyLink;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * <p>Title: 资源管理器常用的方法</p>
 * <p>Description: 资源管理器常用的方法.</p>
 */

public class RmResUtil {

  /**
   * 得到T_res表中的主键标识符
   * @param conn Connection
   * @param step int
   * @throws SQLException
   * @return String
   */

  public static String getNewResId(Connection conn,int step) throws SQLException {
    // The key name "T_Res.Res_ID" and the step go to DBUtils.createPrimaryKey. Callers parse the
    // result with Integer.parseInt, so it must be a plain decimal number.
    return DBUtils.createPrimaryKey(conn,"T_Res.Res_ID",step);
  }

  /**
   * 取得T_res表中子目录中的GRADEPATH值
   * @param conn Connection
   * @param fatherId String
   * @throws SQLException
   * @return String
   */
  private String getNewGradePath(Connection conn,String fatherId) throws SQLException{
    // Stays empty only if the query returns no row, and in that case the exception below is thrown
    // first.
    String gradepath="";
    String sql = "select res_gradepath from t_res where res_id="+ fatherId;
    ResultSet rs = null;
    try{
      rs = DBUtils.executeQuery(conn,sql);
      // Only the first row is read. The parent's own path gets the parent id appended, which gives
      // the child's ancestor chain.
      if (rs.next()) {
        gradepath = rs.getString(1);
        // Example: the parent 7 has the grade path "1,3", so the result is "1,3,7". If the parent
        // has a null or empty path, the result is just "7".
        if (gradepath!= null && !"".equals(gradepath)){
          gradepath +=  "," + fatherId;
        }else{
          gradepath = fatherId;
        }
      }else{
        // A missing parent is reported as an unchecked exception rather than an SQLException. The
        // finally block still closes the result set.
        throw new RuntimeException("资源ID为" + fatherId + "的目录不存在");
      }
    }finally{
      DBUtils.closeRs(rs);
    }
    return gradepath;
  }

  /**
   * 报表高复杂
   * @param conn Connection
   * @param ri ResInfo
   * @param fatherId String
   * @throws SQLException
   */
  public void reomveComplex(Connection conn,ResInfo ri,String fatherId) throws SQLException{
    // The id is allocated before any field of ri changes, so a failure here leaves ri untouched.
    String newResId = getNewResId(conn,1);

    // The old id, path and server path are read before the setters below overwrite ri. The path
    // rewrites need the old values.
    int oldResId = ri.getResID();
    String resPath = ri.getResPath();
    String oldResServerPath = ri.getResServerPath();
    // Both strings must be numeric, or NumberFormatException is thrown after the new id has
    // already been allocated.
    ri.setResID(Integer.parseInt(newResId));
    ri.setResFatherID(Integer.parseInt(fatherId));
    ri.setResGradePath(getNewGradePath(conn, fatherId));
    // Every raq=... query parameter (up to the next & or the end) is replaced by the Base64 form
    // of "<newId>.raq". Example: the new id 105 encodes "105.raq".
    ri.setResPath(resPath.replaceAll("raq=[^&]*", "raq="
                  + Base64Util.Base64Encode(newResId + ".raq")));
    // Occurrences of the old id in the server path are swapped for the new id by
    // AbstractRmRes.replaceId.
    ri.setResServerPath(AbstractRmRes.replaceId(oldResServerPath, oldResId + "", newResId));

    // The mutated ri, which is the caller's own object, is written as one new t_res row through
    // the connection passed in.
    String insertSQL = getInsertSQL(ri);
    DBUtils.executeUpdate(conn,insertSQL);
  }

  /**
   * 报表常用查询
   */
  public void reomveCommenQuery(){
  }
  /**
   * 快捷方式
   */
  public void reomveFast(){
  }
  /**
   * 透视分析表
   */
  public void reomvePivot(){
  }
  /**
   * 自由报表
   */
  public void reomveFree(){
  }

  /**
   * 组合报表
   */
  public void reomveCombine(){
  }
  /**
   * 移动报表
   */
  public void reomveMobile(){
  }
  /**
   * 基本表单报表
   */
  public void reomveStatistics(){
  }
  /**
   * 简单录入表
   */
  public void reomveSimpleInput(){
  }

  /**
   * 行列录入表
   */
  public void reomveLineInput(){
  }

  /**
   * 表间录入组
   */
  public void reomveInputGroup(){
  }
  /**
   * 表单组合报表
   */
  public void reomveStatisticsGroup(){
  }
  /**
   * 数据缓冲面板
   */
  public void reomveDBDPanel(){
  }
  /**
   * 数据缓冲组件
   */
  public void reomveDBDCompnent(){
  }

  /**
   * 报表JSP程序
   */
  public void reomveJspReport(){
  }

  /**
   * URL连接
   */
  public void reomveUrlLink(){
  }
  /**
   * 目录
   */
  public void reomveDirectory(){
  }
  /**
   * 根据sql语句查询某一层数据库中的数据,并存放在list中,最后返回.
   * 查询出错时返回传入的resInfoList
   * @param resSQL
   * @param sourceIdArr
   * @param in
   * @param resInfoList
   * @return
   * @throws Exception
   */
   public static List getOneFloorRes(String resSQL, String[] sourceIdArr, Connection in,
                              List resInfoList) throws Exception {
	  // Declared outside the try so the finally block can close it on both the success and the
	  // failure path.
	  ResultSet rs = null;
	  try {
		rs = DBUtils.executeQuery(in, resSQL, sourceIdArr);
		// Replaces the caller's list only when both the query and the mapping succeed. On any
		// exception the original list comes back unchanged.
		resInfoList = getResInfoByRs(rs);
	} catch (Exception e) {
		e.printStackTrace();
		return resInfoList;
	}finally{
		DBUtils.closeRs(rs);
	}

    return resInfoList;
  }

   /**
    * 按资源集合的数量申请新资源ID,并与原资源ID一一对应
    * @param resInfoList
    * @param out
    * @return 新资源集合(目前为空)
    * @throws SQLException
    */
   public static List getNewResources(List resInfoList,Connection out) throws SQLException{
		 Map oldNewResId = new HashMap();
		 List newResInfoList = new ArrayList();

	     int resInfoCount = resInfoList.size();

	     String newResIdStr = getNewResId(out,resInfoCount);

	     int newResId = Integer.parseInt(newResIdStr);
	     for (int i = 0; i < resInfoCount; i++) {
	        ResInfo ri = (ResInfo) resInfoList.get(i);
	        oldNewResId.put(ri.getResID(), newResId);
	        newResId++;
	     }
	     return newResInfoList;
   }

   /**
    * 由ResultSet得到resInfoList,并返回
    * @param rs
    * @throws Exception
    * @return
    */
   public static List getResInfoByRs(ResultSet rs)throws Exception{
	   // An empty result set gives an empty list, never null.
	   List list = new ArrayList();
	   // Reads the cursor to the end and leaves closing it to the caller, as getOneFloorRes does.
	   while (rs.next()) {
	        ResInfo ri = new ResInfo();
	        ri.setResID(rs.getInt("res_id"));
	        ri.setResOrder(rs.getInt("res_order"));
	        ri.setResFatherID(rs.getInt("res_fatherid"));
	        ri.setResType(rs.getInt("res_type"));
	        // Each string column that is SQL NULL becomes "". Int columns read through getInt give
	        // 0 for NULL, as JDBC defines.
	        ri.setResName(rs.getString("res_name")==null?"":rs.getString("res_name"));
	        ri.setResDes(rs.getString("res_des")==null?"":rs.getString("res_des"));
	        ri.setResPath(rs.getString("res_path")==null?"":rs.getString("res_path"));
	        ri.setResHaspostil(rs.getString("Res_HasPostil")==null?"":rs.getString("Res_HasPostil"));
	        ri.setResIsAbsolute(rs.getInt("res_isabsolute"));
	        ri.setResIsLeaf(rs.getInt("res_isleaf"));
	        ri.setResIsMenu(rs.getInt("res_ismenu"));
	        ri.setResCreator(rs.getString("res_creator")==null?"":rs.getString("res_creator"));
	        ri.setResIsEncodePath(rs.getInt("res_isencodepath"));
	        ri.setResappointResID(rs.getInt("res_appointresid"));
	        ri.setResGradePath(rs.getString("res_gradepath")==null?"":rs.getString("res_gradepath"));
	        ri.setResIsInherit(rs.getInt("res_isinherit"));
	        ri.setSysStatu(rs.getInt("sys_statu"));
	        ri.setResHasArg(rs.getInt("res_hasarg"));
	        ri.setResShowLeaf(rs.getInt("res_showleaf"));
	        ri.setResOpenWith(rs.getInt("res_openwith"));
	        ri.setResUrlTarget(rs.getString("res_urltarget")==null?"":rs.getString("res_urltarget"));
	        ri.setResCreateDate(rs.getString("res_createdate")==null?"":rs.getString("res_createdate"));
	        ri.setResModifyDate(rs.getString("res_modifydate")==null?"":rs.getString("res_modifydate"));
	        ri.setResModifyuser(rs.getString("res_modifyuser")==null?"":rs.getString("res_modifyuser"));
	        ri.setResAlias(rs.getString("res_alias")==null?"":rs.getString("res_alias"));
	        ri.setResDomainID(rs.getInt("res_domain_id"));
	        ri.setResServerPath(rs.getString("res_server_path")==null?"":rs.getString("res_server_path"));
	        list.add(ri);
	   }
	   return list;
   }

  /**
   * 根据快链对象构造对应的插入的SQL语句,并返回
   * @param link
   * @return
   */

   public static String getInsertSQL(MyLink link) {
       // Values are inlined as literals. The four text fields go through quoteText, and is_res is
       // written unquoted as a number. The link URL fills the link_href column.
       String sql = "insert into t_hyperlink(short_link,link_name,link_href,"
                    + "link_descript,link_isres) values('"
                    + quoteText(link.getShortLink()) + "','" + quoteText(link.getLinkName()) + "','"
                    + quoteText(link.getLinkUrl()) + "','" + quoteText(link.getLinkDes()) + "',"
                    + link.getIsRes() + ")";
       Logger.debug(sql);
       return sql;
     }

  /**
   * 根据ResInfo对象,构造对应的插入t_res的插入SQL语句
   * @param ri ResInfo
   * @return String
   */

  public static String getInsertSQL(ResInfo ri) {
    // The column list and the VALUES list follow the same order, so adding a column means adding
    // it at the same position in both. The tabs and spaces are only whitespace inside the SQL. Int
    // fields are inlined bare and string fields inside single quotes.
    String sql
        = "INSERT INTO t_res(res_id,           \t\t\t "
        + "       res_order,       \t\t\t\t    res_fatherid,    \t\t\t\t    res_type,        "
        + "\t\t\t\t    res_name,        \t\t\t\t    res_des,         \t\t\t\t    res_path,        "
        + "\t\t\t\t    Res_HasPostil,   \t\t\t\t    res_isabsolute,  \t\t\t\t    res_isleaf,      "
        + "\t\t\t\t    res_ismenu,      \t\t\t\t    res_creator,     \t\t\t\t    res_isencodepath,"
        + "\t\t\t\t    res_appointresid,\t\t\t\t    res_gradepath,   \t\t\t\t    res_isinherit,   "
        + "\t\t\t\t    sys_statu,       \t\t\t\t    res_hasarg,      \t\t\t\t"
        +"    res_showleaf,    \t\t\t\t    res_openwith,    \t\t\t\t    res_urltarget,   \t\t\t\t    "
        + "res_createdate,  \t\t\t\t    res_modifydate,  \t\t\t\t    res_modifyuser,  \t\t\t\t    res_alias,       "
        + "\t\t\t\t    res_domain_id,   \t\t\t\t    res_server_path) \t\t\t  VALUES("
        + ri.getResID() + ",\t\t\t\t" +
        "\t\t\t\t     " + ri.getResOrder() + ",      \t" +
        "\t\t\t\t     " + ri.getResFatherID() + ",   \t" +
        "\t\t\t\t     " + ri.getResType() + ",       \t" +
        "\t\t\t\t     '" + quoteText(ri.getResName()) + "',     \t" +
        "\t\t\t\t     '" + quoteText(ri.getResDes()) + "',      \t" +
        "\t\t\t\t     '" + quoteText(ri.getResPath()) + "',     \t" +
        "\t\t\t\t     '" + quoteText(ri.getResHaspostil()) + "',\t" +
        "\t\t\t\t     " + ri.getResIsAbsolute() + ", \t" +
        "\t\t\t\t     " + ri.getResIsLeaf() + ",     \t" +
        "\t\t\t\t     " + ri.getResIsMenu() + ",     \t" +
        "\t\t\t\t     '" + quoteText(ri.getResCreator()) + "',  \t" +
        "\t\t\t\t     " + ri.getResIsEncodePath() + ",  \t" +
        "\t\t\t\t     " + ri.getResappointResID() + ",   " +
        "\t\t\t\t     '" + quoteText(ri.getResGradePath()) + "',    " +
        "\t\t\t\t     " + ri.getResIsInherit() + ",      " +
        "\t\t\t\t     " + ri.getSysStatu() + ",          " +
        "\t\t\t\t     " + ri.getResHasArg() + ",         " +
        "\t\t\t\t     " + ri.getResShowLeaf() + ",       " +
        "\t\t\t\t     " + ri.getResOpenWith() + ",       " +
        "\t\t\t\t     '" + quoteText(ri.getResUrlTarget()) + "',    " +
        "\t\t\t\t     '" + quoteText(ri.getResCreateDate()) + "',   " +
        "\t\t\t\t     '" + quoteText(ri.getResModifyDate()) + "',   " +
        "\t\t\t\t     '" + quoteText(ri.getResModifyuser()) + "',   " +
        "\t\t\t\t     '" + quoteText(ri.getResAlias()) + "',        " +
        "\t\t\t\t     " + ri.getResDomainID() + ",       " +
        "\t\t\t\t     '" + quoteText(ri.getResServerPath()) + "')   ";

    return sql;
  }

  /**
   * 将字符串中的单引号转义为SQL字符串常量中的形式
   * @param value Object
   * @return String
   */
  private static String quoteText(Object value) {
    // A null value returns null, so the concatenation in the callers sees null rather than an
    // empty string.
    if (value == null) {
      return null;
    }
    // Doubles every single quote so the value stays inside its SQL string literal. Example: O'Neil
    // becomes O''Neil.
    return String.valueOf(value).replace("'", "''");
  }


   /**
	* 将ResInfo对象的属性逐个取出,并构造成一个Element对象
	* @param ri
	* @return
	*/
   public static Element getResTableElement(ResInfo ri){
   	   // Builds a detached <table name="t_res"> element with one child per column.
   	   // getResInfoByElement reads these same child names, including the mixed-case res_HasPostil.
   	   Element resTable = DocumentFactory.getInstance().createElement("table");
   	   resTable.addAttribute("name","t_res");
   	   // Int fields are turned into text with +"". Null string fields become empty text in
   	   // addElementAndSetText.
   	   resTable = addElementAndSetText(resTable,"res_id",ri.getResID()+"");
   	   resTable = addElementAndSetText(resTable,"res_order",ri.getResOrder()+"");
   	   resTable = addElementAndSetText(resTable,"res_fatherid",ri.getResFatherID()+"");
   	   resTable = addElementAndSetText(resTable,"res_type",ri.getResType()+"");
       resTable = addElementAndSetText(resTable,"res_name",ri.getResName());
       resTable = addElementAndSetText(resTable,"res_des",ri.getResDes());
       resTable = addElementAndSetText(resTable,"res_path",ri.getResPath());
       resTable = addElementAndSetText(resTable,"res_HasPostil",ri.getResHaspostil());
       resTable = addElementAndSetText(resTable,"res_isabsolute",ri.getResIsAbsolute()+"");
       resTable = addElementAndSetText(resTable,"res_isleaf",ri.getResIsLeaf()+"");
       resTable = addElementAndSetText(resTable,"res_ismenu",ri.getResIsMenu()+"");
       resTable = addElementAndSetText(resTable,"res_creator",ri.getResCreator());
       resTable = addElementAndSetText(resTable,"res_isencodepath",ri.getResIsEncodePath()+"");
       resTable = addElementAndSetText(resTable,"res_appointresid",ri.getResappointResID()+"");
       resTable = addElementAndSetText(resTable,"res_gradepath",ri.getResGradePath());
       resTable = addElementAndSetText(resTable,"res_isinherit",ri.getResIsInherit()+"");
       resTable = addElementAndSetText(resTable,"sys_statu",ri.getSysStatu()+"");
       resTable = addElementAndSetText(resTable,"res_hasarg",ri.getResHasArg()+"");
       resTable = addElementAndSetText(resTable,"res_showleaf",ri.getResShowLeaf()+"");
       resTable = addElementAndSetText(resTable,"res_openwith",ri.getResOpenWith()+"");
       resTable = addElementAndSetText(resTable,"res_urltarget",ri.getResUrlTarget());
       resTable = addElementAndSetText(resTable,"res_createdate",ri.getResCreateDate());
       resTable = addElementAndSetText(resTable,"res_modifydate",ri.getResModifyDate());
       resTable = addElementAndSetText(resTable,"res_modifyuser",ri.getResModifyuser());
       resTable = addElementAndSetText(resTable,"res_alias",ri.getResAlias());
       resTable = addElementAndSetText(resTable,"res_domain_id",ri.getResDomainID()+"");
       resTable = addElementAndSetText(resTable,"res_server_path",ri.getResServerPath());


       return resTable;
   }

   /**
    * 将Element对象中内容取出,构造ResInfo对象,并返回该对象
    * @param element
    * @return
    */
   public static ResInfo getResInfoByElement(Element element){
   	   ResInfo ri = new ResInfo();
   	   // Each child must exist, or element() returns null and getTextTrim throws
   	   // NullPointerException. Numeric children must parse as int. Text is trimmed, so surrounding
   	   // spaces in names or paths are lost.
   	   ri.setResID(Integer.parseInt(element.element("res_id").getTextTrim()));
   	   ri.setResOrder(Integer.parseInt(element.element("res_order").getTextTrim()));
   	   ri.setResFatherID(Integer.parseInt(element.element("res_fatherid").getTextTrim()));
   	   ri.setResType(Integer.parseInt(element.element("res_type").getTextTrim()));
       ri.setResName(element.element("res_name").getTextTrim());
       ri.setResDes(element.element("res_des").getTextTrim());
       ri.setResPath(element.element("res_path").getTextTrim());
       ri.setResHaspostil(element.element("res_HasPostil").getTextTrim());
       ri.setResIsAbsolute(Integer.parseInt(element.element("res_isabsolute").getTextTrim()));
       ri.setResIsLeaf(Integer.parseInt(element.element("res_isleaf").getTextTrim()));
       ri.setResIsMenu(Integer.parseInt(element.element("res_ismenu").getTextTrim()));
       ri.setResCreator(element.element("res_creator").getTextTrim());
       ri.setResIsEncodePath(Integer.parseInt(element.element("res_isencodepath").getTextTrim()));
       ri.setResappointResID(Integer.parseInt(element.element("res_appointresid").getTextTrim()));
       ri.setResGradePath(element.element("res_gradepath").getTextTrim());
       ri.setResIsInherit(Integer.parseInt(element.element("res_isinherit").getTextTrim()));
       ri.setSysStatu(Integer.parseInt(element.element("sys_statu").getTextTrim()));
       ri.setResHasArg(Integer.parseInt(element.element("res_hasarg").getTextTrim()));
       ri.setResShowLeaf(Integer.parseInt(element.element("res_showleaf").getTextTrim()));
       ri.setResOpenWith(Integer.parseInt(element.element("res_openwith").getTextTrim()));
       ri.setResUrlTarget(element.element("res_urltarget").getTextTrim());
       ri.setResCreateDate(element.element("res_createdate").getTextTrim());
       ri.setResModifyDate(element.element("res_modifydate").getTextTrim());
       ri.setResModifyuser(element.element("res_modifyuser").getTextTrim());
       ri.setResAlias(element.element("res_alias").getTextTrim());
       ri.setResDomainID(Integer.parseInt(element.element("res_domain_id").getTextTrim()));
       ri.setResServerPath(element.element("res_server_path").getTextTrim());

       return ri;
   }

   /**
    * 将Element对象中内容取出,构造MyLink对象,并返回该对象
    * @param element
    * @return
    */
   public static MyLink getMyLinkByElement(Element element){
   	   MyLink link = new MyLink();
   	   link.setShortLink(element.element("short_link").getTextTrim());
   	   link.setLinkName(element.element("link_name").getTextTrim());
   	   link.setLinkUrl(element.element("link_url").getTextTrim());
   	   link.setLinkDes(element.element("link_des").getTextTrim());
       // Reads the child names that getLinkTableElement writes (short_link, link_name, link_url,
       // link_des, is_res), not the t_hyperlink column names.
       link.setIsRes(Integer.parseInt(element.element("is_res").getTextTrim()));

       return link;
   }

   /**
    * 将Link对象的属性逐个取出,并构造成一个Element对象
    * @param link
    * @return
    */
   public static Element getLinkTableElement(MyLink link){
   	   // Builds a detached <table name="t_hyperlink"> element. The child link_url holds the value
   	   // that getInsertSQL(MyLink) writes to link_href.
   	   Element resTable = DocumentFactory.getInstance().createElement("table");
   	   resTable.addAttribute("name","t_hyperlink");
   	   resTable = addElementAndSetText(resTable,"short_link",link.getShortLink()+"");
   	   resTable = addElementAndSetText(resTable,"link_name",link.getLinkName()+"");
   	   resTable = addElementAndSetText(resTable,"link_url",link.getLinkUrl()+"");
   	   resTable = addElementAndSetText(resTable,"link_des",link.getLinkDes());
   	   resTable = addElementAndSetText(resTable,"is_res",link.getIsRes()+"");

       return resTable;
   }

   /**
    * 为某个Element对象添加子对象
    * @param parentElement
    * @param elementName
    * @param text
    * @return
    */
   public static Element addElementAndSetText(Element parentElement, String elementName,String text){
       // dom4j adds the new child at the end, so children appear in call order.
       Element element =  parentElement.addElement(elementName);
       // Null becomes empty text, so the element always exists and getTextTrim later returns "".
       if (text == null){
           text = "";
       }
       element.setText(text);

       // Returns the parent, not the new child, so callers can keep reassigning and chaining on
       // the same table element.
       return parentElement;
   }

   /**
    * 添加ResInfo对象到Cache中
    * @param obj ResInfo
    */

   public static void addResToCache(ResInfo obj){
     // Copies only a subset of the fields into the cache object. Alias, grade path, domain and the
     // other flags are not carried over.
     ResourceInfo rti = new ResourceInfo();
     rti.setResId(obj.getResID());
     rti.setResFatherId(obj.getResFatherID());
     rti.setResType(obj.getResType());
     rti.setResName(obj.getResName());
     rti.setResDes(obj.getResDes());
     rti.setResPath(obj.getResPath());
     rti.setResServerPath(obj.getResServerPath());
     rti.setResCreator(obj.getResCreator());
     rti.setResCreateDate(obj.getResCreateDate());
     rti.setResModifyDate(obj.getResModifyDate());
     rti.setResIsEncodePath(obj.getResIsEncodePath());
     rti.setResOrder(obj.getResOrder());
     rti.setResHasPostil(obj.getResHaspostil()+"");
     rti.setResIsAbsulute(obj.getResIsAbsolute());
     rti.setResIsLeaf(obj.getResIsLeaf());
     rti.setResIsMenu(obj.getResIsMenu());

     // A new operator is created on each call, and the shown code keeps no reference to it.
     ResourceCacheOperator operator = new ResourceCacheOperator();

     operator.addResource(rti);
   }

   /**
    * 返回当前的时间标识符,精确到毫秒
    * @return String
    */

   public static String getTimestamp() {
     // All fields are read from this single Calendar instance, so they describe one moment.
     Calendar calendar = Calendar.getInstance();

     String year = Integer.toString(calendar.get(Calendar.YEAR));
     //因为月份的取值范围从0开始，所以要加1
     String month = panDuan(calendar.get(Calendar.MONTH) + 1);
     // panDuan pads to two digits, so the result has the layout yyyyMMddHHmmssSSS: 17 characters
     // for a four-digit year.
     String day = panDuan(calendar.get(Calendar.DAY_OF_MONTH));
     String hour = panDuan(calendar.get(Calendar.HOUR_OF_DAY)); //24小时制
     String minute = panDuan(calendar.get(Calendar.MINUTE));
     String second = panDuan(calendar.get(Calendar.SECOND));
     // Milliseconds are padded to three digits, so 7 ms gives "007".
     String mill = String.format("%03d", calendar.get(Calendar.MILLISECOND));

     // Plain string concatenation with no separators. The fixed field widths keep the stamps
     // sortable as text.
     return year + month + day + hour + minute + second + mill;
   }

   /**
    * 看传入的数字是否小于10，是：给它加上个0，否：不加0
    * @param value int
    * @return String
    */
   public static String panDuan(int value) {
     // Pads only single digits: 5 gives "05", while 12 stays "12".
     if (value < 10) {
       return "0" + Integer.toString(value);
     }
     return Integer.toString(value);
   }
}
