/*
 * Copies a component resource and its two database rows between systems. On export,
 * getResAsElement and copyfile read the t_component row and the rt_component_res row joined by the
 * resource id. They append each as a "table" element and download the raq, jsp or parameter file
 * that report_file and param_file point to. During relocation, modifyResElement renames those
 * downloaded files to the new resource id and draws a new component id from T_Seq. It keeps the
 * old id as an attribute and uses it to rewrite rt_dbd_component tables found elsewhere in the
 * document. On import, rmResElement inserts both rows through the inherited conn, after
 * resolveReportFile has replaced old resource ids inside report_file.
 */
package com.ixrotor.etl.action.rmres;

import com.runqian.mis2.sysmanage.resmanage.domain.ResInfo;
import com.runqian.mis2.util.DBAccess;
import com.ixrotor.common.log.Logger;
import com.ixrotor.etl.action.facade.RmResFacade;
import com.ixrotor.etl.action.rmres.util.DBUtils;
import com.ixrotor.etl.action.rmres.util.ResRelationInfo;
import com.ixrotor.etl.action.rmres.util.RmResUtil;
import com.ixrotor.util.ConnectionManager;
import com.ixrotor.utils.NGRPathUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.json.JSONException;
import org.json.JSONObject;

public class RmResDbdComponent extends AbstractRmRes {

	/**
	 * Twelve placeholders in this column order; rmResElement binds report_file (position 6) from
	 * resolveReportFile, not from the element text.
	 */
	private static final String INSERT_T_COMPONENT_SQL="insert into t_component(component_id,title,type,width,height,report_file,param_file,RESERVED,PREVIEWIMAGE_FILE,COMPDESC,SETPATH,REFRESHTIME)values(?,?,?,?,?,?,?,?,?,?,?,?)";

	private static final String INSERT_RT_COMPONENT_RES_SQL="insert into rt_component_res(RES_ID,COMPONENT_ID,RESERVED)values(?,?,?)";

	@Override
	public Element getResAsElement(Map params) {
		// The base element is built first, so copyfile can append the component tables and
		// filePath children to it.
		Element dbdElement=super.getResAsElement(params);
		dbdElement=copyfile(dbdElement,params);
		return dbdElement;
	}

	/**
	 * 输出文件为raq或jsp时控制
	 */
	@Override
	public Element modifyResElement(Element element, String newResId,String parentResId, 
	        String resGradePath, Map params) {
		String oldResId=element.attributeValue("id");
		element=super.modifyResElement(element, newResId, parentResId, resGradePath, params);
		//报表文件路径的集合
		List filePathList=element.selectNodes("filePath");
		String oldResId2=element.attributeValue("id");
		// For each downloaded file, setResPath is called first because the inherited fileName and
		// localFileDir are read right after it; the local file is renamed by replacing the id text
		// in its name, e.g. "12.raq" with old id 12 and new id 40 becomes "40.raq".
		for(int i=0;i<filePathList.size();i++){
			Element filePathElement=(Element)filePathList.get(i);
			String resServerPath=filePathElement.getTextTrim();
			this.setResPath(resServerPath, sourceReportmisDir);
			String newFileName=fileName.replaceAll(oldResId2, newResId);
			File newFile=new File(localFileDir+newFileName);
			File oldFile=new File(localFileDir+fileName);
			oldFile.renameTo(newFile);
		}
		// Yields null if the T_Seq access throws, and "" if T_Seq has no row for the key; null is
		// turned into empty text below.
		String newcomponent_id=getNewcomponentID(params);	
//		修改t_compent表中component_id
		Element component_IdElement=(Element)element.selectSingleNode("table[@name='t_component']/component_id");		
		// The previous component id is kept as an attribute so that the lookups below, and
		// setNotModifyRt_dbd_componentNewId for other resources, can map old ids to new ones.
		component_IdElement.addAttribute("old_component_id", component_IdElement.getTextTrim());//在原t_component中component_id没有这个属性
		if(newcomponent_id==null)newcomponent_id="";
		component_IdElement.setText(newcomponent_id);
		Element component_res_componentIdElement=(Element)element.selectSingleNode("table[@name='rt_component_res']/component_id");
		Element component_res_resIdElement=(Element)element.selectSingleNode("table[@name='rt_component_res']/res_id");
		// Both tables get the same new component id, so the rows inserted by rmResElement stay
		// linked.
		component_res_componentIdElement.setText(newcomponent_id);
		component_res_resIdElement.setText(newResId);
		element=createRelationElement(element, newResId);
		
		String oldCid = component_IdElement.attribute("old_component_id").getText();
		// A sibling rt_dbd_component whose component_id still equals this component's old id is
		// rewritten and tagged with oldComponentId, which keeps findNotModifyRt_dbd_component from
		// picking it up again.
		Element rt_dbd_component = findNewIdEquals(element,oldCid);
		if(rt_dbd_component!=null){//如果能找到rt_dbd_component老ID和t_component老id相同的则修改其节点信息
			rt_dbd_component.selectSingleNode("component_id").setText(newcomponent_id);
			rt_dbd_component.addAttribute("oldComponentId", oldCid);
		}
		List<Element> notModifyElements = findNotModifyRt_dbd_component(element);
		if(notModifyElements!=null){
			// Untagged tables are keyed by their current component_id; if two share an id, only
			// the last one is kept in the map and rewritten.
			Map<String,Element> findMap = new HashMap<String,Element>();
			for(int i=0; i<notModifyElements.size(); i++){
				Element n_rt_dbd_component = notModifyElements.get(i);
				String old_component_id = n_rt_dbd_component.selectSingleNode("component_id").getText();
				findMap.put(old_component_id, n_rt_dbd_component);
			}
			// The whole document is searched, so tables that point to components relocated earlier
			// get those components' new ids.
			this.setNotModifyRt_dbd_componentNewId(element.getDocument().getRootElement().elements(), findMap);
		}
		return element;
	}
	/**
	 * Recursively walks the element tree; for each "res" with a t_component table, it looks up its
	 * old_component_id in the map and writes the res's new id into the matching table.
	 */
	private void setNotModifyRt_dbd_componentNewId(List<Element> elementList, Map<String,Element> rltMap){
		for(int i=0; i<elementList.size(); i++){
			Element element = elementList.get(i);
			if(element.getName().equals("res")){
				Element t_component = (Element) element.selectSingleNode("table[@name='t_component']");
				if(t_component==null){
					continue;
				}
				Element component_id = (Element) t_component.selectSingleNode("component_id");
				String oldCid =null;
				if(component_id.attribute("old_component_id")!=null){
					oldCid = component_id.attribute("old_component_id").getText();
				}else{
					// A res whose component_id has no old_component_id ends this level, so its
					// later siblings and their subtrees are not visited.
					return;
				}
				String newCid = component_id.getText();
				Element rt_dbd_element = null;
				if((rt_dbd_element=rltMap.get(oldCid))!=null){
					rt_dbd_element.selectSingleNode("component_id").setText(newCid);
					rt_dbd_element.addAttribute("oldComponentId", oldCid);
				}
			}
			// Recursion goes into every element's children, not only those of "res" elements.
			this.setNotModifyRt_dbd_componentNewId(element.elements(), rltMap);
		}
		
	}
	private List<Element> findNotModifyRt_dbd_component(Element element){
		// Only rt_dbd_component tables under the same parent as this resource element are
		// considered.
		List<Element> rt_dbd_components = element.getParent().selectNodes("table[@name='rt_dbd_component']");
		if(rt_dbd_components!=null){
			List<Element> rlt = new ArrayList<Element>();
			for(int i=0;i<rt_dbd_components.size(); i++){
				Element rt_dbd_component = rt_dbd_components.get(i);
				if(rt_dbd_component.attribute("oldComponentId")==null){
					rlt.add(rt_dbd_component);
				}
			}
			return rlt;
		}
		return null;
	}
	
	/**
	 * Returns the first sibling rt_dbd_component whose component_id text equals oldId, or null if
	 * there is none.
	 */
	private Element findNewIdEquals(Element element,String oldId){
		List<Element> list = element.getParent().selectNodes("table[@name='rt_dbd_component']");
		if(list==null){
			return null;
		}
		for(int i=0;i<list.size();i++){
			Element e = list.get(i);
			String cid =e.selectSingleNode("component_id").getText();
			if(cid.equals(oldId)){
				return e;
			}
		}
		return null;
	}

	@Override
	public void rmResElement(Element element,Map params){
		// The base rows are written first; then the t_component insert, and the rt_component_res
		// insert only if the first one succeeded.
		super.rmResElement(element, params);
		// The report path is resolved before binding, so it carries the new resource ids, not the
		// exported ones.
		String filePath=resolveReportFile(element);
		String resId=element.selectSingleNode("table[@name='rt_component_res']/res_id").getText();
		String resComponentId=element.selectSingleNode("table[@name='rt_component_res']/component_id").getText();
		PreparedStatement componentStmt=null;
		PreparedStatement resStmt=null;
		try {
			componentStmt=conn.prepareStatement(INSERT_T_COMPONENT_SQL);
			// selectSingleNode returns a Node, so the untrimmed Node overload of
			// getTextFormElement is used, and a missing column binds "".
			componentStmt.setString(1, getTextFormElement(element.selectSingleNode("table[@name='t_component']/component_id")));
			componentStmt.setString(2, getTextFormElement(element.selectSingleNode("table[@name='t_component']/title")));
			componentStmt.setString(3, getTextFormElement(element.selectSingleNode("table[@name='t_component']/type")));
			componentStmt.setString(4, getTextFormElement(element.selectSingleNode("table[@name='t_component']/width")));
			componentStmt.setString(5, getTextFormElement(element.selectSingleNode("table[@name='t_component']/height")));
			componentStmt.setString(6, filePath);
			componentStmt.setString(7, getTextFormElement(element.selectSingleNode("table[@name='t_component']/param_file")));
			componentStmt.setString(8, getTextFormElement(element.selectSingleNode("table[@name='t_component']/RESERVED")));
			componentStmt.setString(9, getTextFormElement(element.selectSingleNode("table[@name='t_component']/PREVIEWIMAGE_FILE")));
			componentStmt.setString(10, getTextFormElement(element.selectSingleNode("table[@name='t_component']/COMPDESC")));
			componentStmt.setString(11, getTextFormElement(element.selectSingleNode("table[@name='t_component']/SETPATH")));
			componentStmt.setString(12, getTextFormElement(element.selectSingleNode("table[@name='t_component']/REFRESHTIME")));
			componentStmt.executeUpdate();
			resStmt=conn.prepareStatement(INSERT_RT_COMPONENT_RES_SQL);
			resStmt.setString(1, resId);
			resStmt.setString(2, resComponentId);
			// RESERVED is always bound as a single space; the element's RESERVED text is ignored.
			resStmt.setString(3, " ");
			Logger.debug(INSERT_RT_COMPONENT_RES_SQL);
			resStmt.executeUpdate();
		} catch (SQLException e) {
			// Wrapped unchecked, so the caller sees the failure; both statements are still closed
			// in finally.
			throw new RuntimeException(e);
		} finally {
			closeStatement(componentStmt);
			closeStatement(resStmt);
		}

	}
	/**
	 * A close failure is printed rather than thrown, so it cannot replace the outcome of the
	 * inserts.
	 */
	private static void closeStatement(Statement stmt){
		if(stmt!=null){
			try {
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * The query uses the resource id of the ResInfo stored under "resInfo"; the connection comes
	 * from "inDbConn", or from DBAccess when that one is missing or closed.
	 */
	public Element copyfile(Element dbdElement,Map params){
		String filepath="";
		String paramFile="";
		ResInfo ri=(ResInfo)params.get("resInfo");
		int res_ID=ri.getResID(); 
		String sql="select * from t_component,rt_component_res where res_id='"+res_ID+"'"
					+"and t_component.component_id=rt_component_res.component_id ";
		Connection dbconnect = (Connection)params.get("inDbConn");//获取数据库链接
		Statement stmt=null;
		ResultSet rs=null;
		try {
			if (dbconnect == null || dbconnect.isClosed()) {
				dbconnect = new DBAccess().getConnectionFromDBA();
			}
			rs=DBUtils.executeQuery(dbconnect, sql);
			// Each joined row adds both tables, but filepath and paramFile keep only the values of
			// the last row.
			while(rs.next()){
				dbdElement.add(getT_componentElement(rs));
				dbdElement.add(getT_component_resElement(rs));
				filepath=rs.getString("report_file");
				paramFile = rs.getString("param_file");
				if(filepath==null) filepath="";
				if(paramFile==null) paramFile="";
			}
			// A JSON report_file such as {"reportPath":"/r/12.raq"} becomes "/r/12.raq"; without a
			// reportPath key, the JSON text itself stays in filepath.
			if(filepath.indexOf("{")!=-1){
				JSONObject js=new JSONObject(filepath);
				if(filepath.indexOf("reportPath")!=-1){
					filepath=js.getString("reportPath");
				}
			}
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A raq path is downloaded, and its report resource element is appended by getraqmessage;
		// a jsp path is only downloaded and recorded as a filePath child.
		if(filepath.lastIndexOf(".raq")>0){
			this.setResPath(filepath, sourceReportmisDir);
			this.downloadFile();
			dbdElement.add(getraqmessage(dbdElement,params));
		}
		if(filepath.lastIndexOf(".jsp")>0){
			this.setResPath(filepath, sourceReportmisDir);
			this.downloadFile();
			dbdElement=RmResUtil.addElementAndSetText(dbdElement, "filePath", filepath);
		}
		if(!"".equals(paramFile)){
			// A param_file value "p1" maps to the path root plus "reportcenter/res/p1.json"; it is
			// downloaded and recorded as filePath, so modifyResElement renames it too.
			paramFile = NGRPathUtils.getPathRoot()+"reportcenter/res/"+paramFile+".json";
			this.setResPath(paramFile, sourceReportmisDir);
			this.downloadFile();
			dbdElement=RmResUtil.addElementAndSetText(dbdElement, "filePath", paramFile);
		}
		return dbdElement;
	}
	/**
	 * Builds the rt_component_res table from the current row; a null RESERVED becomes "".
	 */
	private Element getT_component_resElement(ResultSet rs) throws SQLException{
		Element T_component_resTable=(DocumentFactory.getInstance().createElement("table"));
		T_component_resTable.addAttribute("name", "rt_component_res");
		T_component_resTable=RmResUtil.addElementAndSetText(T_component_resTable, "res_id", rs.getString("res_id"));
		T_component_resTable=RmResUtil.addElementAndSetText(T_component_resTable, "component_id", rs.getString("component_id"));
		T_component_resTable=RmResUtil.addElementAndSetText(T_component_resTable, "RESERVED", rs.getString("RESERVED")==null?"":rs.getString("RESERVED"));
		return T_component_resTable;
	}
	/**
	 * Column values are copied as returned; only RESERVED has a null guard here.
	 */
	public Element getT_componentElement(ResultSet rs) throws SQLException{
		Element T_componentTable=(DocumentFactory.getInstance().createElement("table"));
		T_componentTable.addAttribute("name", "t_component");
		T_componentTable=RmResUtil.addElementAndSetText(T_componentTable, "component_id", rs.getString("component_id"));
		T_componentTable=RmResUtil.addElementAndSetText(T_componentTable, "title", rs.getString("title"));
		T_componentTable=RmResUtil.addElementAndSetText(T_componentTable, "type", rs.getString("type"));
		T_componentTable=RmResUtil.addElementAndSetText(T_componentTable, "width", rs.getString("width"));
		T_componentTable=RmResUtil.addElementAndSetText(T_componentTable, "height", rs.getString("height"));
		T_componentTable=RmResUtil.addElementAndSetText(T_componentTable, "report_file", rs.getString("report_file"));
		T_componentTable=RmResUtil.addElementAndSetText(T_componentTable, "param_file", rs.getString("param_file"));
		T_componentTable=RmResUtil.addElementAndSetText(T_componentTable, "RESERVED", rs.getString("RESERVED")==null?"":rs.getString("RESERVED"));
		T_componentTable=RmResUtil.addElementAndSetText(T_componentTable, "PREVIEWIMAGE_FILE",rs.getString("PREVIEWIMAGE_FILE"));
		T_componentTable=RmResUtil.addElementAndSetText(T_componentTable, "COMPDESC", rs.getString("COMPDESC"));
		T_componentTable=RmResUtil.addElementAndSetText(T_componentTable, "SETPATH", rs.getString("SETPATH"));
		T_componentTable=RmResUtil.addElementAndSetText(T_componentTable, "REFRESHTIME", rs.getString("REFRESHTIME"));
		return T_componentTable;
	}
	/**
	 * Builds a literal insert statement: component_id, width and height are written unquoted, the
	 * rest in single quotes, with report_file taken from resolveReportFile.
	 */
	public String insertSqlOfT_component(Element t_Component){
		String filePath=resolveReportFile(t_Component);
		String insert=null;
		insert= "insert into t_component(component_id,title,type,width,height,report_file,param_file,RESERVED,PREVIEWIMAGE_FILE,COMPDESC,SETPATH,REFRESHTIME)values("
									+getTextFormElement(t_Component.selectSingleNode("table[@name='t_component']/component_id"))
									+","+"'"+getTextFormElement(t_Component.selectSingleNode("table[@name='t_component']/title"))
									+"'"+","+"'"+getTextFormElement(t_Component.selectSingleNode("table[@name='t_component']/type"))
									+"'" +","+getTextFormElement(t_Component.selectSingleNode("table[@name='t_component']/width"))
									+","+getTextFormElement(t_Component.selectSingleNode("table[@name='t_component']/height"))
									+","+"'"+filePath
									+"'"+","+"'"+getTextFormElement(t_Component.selectSingleNode("table[@name='t_component']/param_file"))
									+"'"+","+"'"+getTextFormElement(t_Component.selectSingleNode("table[@name='t_component']/RESERVED"))
									+"'"+","+"'"+getTextFormElement(t_Component.selectSingleNode("table[@name='t_component']/PREVIEWIMAGE_FILE"))
									+"'"+","+"'"+getTextFormElement(t_Component.selectSingleNode("table[@name='t_component']/COMPDESC"))
									+"'"+","+"'"+getTextFormElement(t_Component.selectSingleNode("table[@name='t_component']/SETPATH"))
									+"'"+","+"'"+getTextFormElement(t_Component.selectSingleNode("table[@name='t_component']/REFRESHTIME"))+"'"
									+")";
		return insert;
	}
	/**
	 * Rewrites old resource ids in report_file into the ids of the relocated resources, found
	 * through their oldResId attribute anywhere in the document.
	 */
	private String resolveReportFile(Element t_Component){
		String oldId="";
		String fileName="";
		String filePath=getTextFormElement(t_Component.selectSingleNode("table[@name='t_component']/report_file"));
		JSONObject json = null;
		//输出的为td的情况
		if(filePath.startsWith("{")){
			try {
				//二维表
				json = new JSONObject(filePath);
				// Example: {"resid":"12","reportPath":"/r/12.raq"}, with a res whose oldResId is
				// 12 and id is 40, gives reportPath "/r/40.raq" and resid "40"; with no such res,
				// newId is "" and both lose the number.
				oldId=json.getString("resid");
				Logger.debug(t_Component.asXML());
				//这里应该取当前贴图的res_id
				String newId=findComponetRelatedFileElement(t_Component.getDocument().getRootElement().elements(),oldId);
				String reportPath = json.getString("reportPath");
				//从后往前找到最后一个/和最后一个.截取它们中间的内容
				fileName=reportPath.substring(reportPath.lastIndexOf("/")+1,reportPath.lastIndexOf("."));
				if(isNumeric(fileName)){
					// String.replace changes every occurrence, so "/r12/12.raq" becomes
					// "/r40/40.raq".
					reportPath = reportPath.replace(fileName, newId);
				}
				json.put("reportPath", reportPath);
				json.put("resid", newId);
				filePath = json.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(filePath.lastIndexOf(".")>filePath.lastIndexOf("/")){
			fileName=filePath.substring(filePath.lastIndexOf("/")+1,filePath.lastIndexOf("."));
			if(isNumeric(fileName)){
				String newId=findComponetRelatedFileElement(t_Component.getDocument().getRootElement().elements(),fileName);
				filePath=filePath.replaceAll(fileName, newId);
			}
		}
		return filePath;
	}
	/**
	 * 从顶层的res_id開始找到贴图引用的文件新路径
	 */

	private String findComponetRelatedFileElement(List<Element> elementList,String oldId){
		String result="";
		if(elementList.size()==0){
			return result;
		}else{
			for(int i=0; i< elementList.size();i++){
				Element element = elementList.get(i);
				if(element.getName().equals("res")&&element.attribute("oldResId")!=null){
					if(element.attribute("oldResId").getText().equals(oldId)){
						result = element.attribute("id").getText();
						break;
					}
				}
				result = findComponetRelatedFileElement(element.selectNodes("res"), oldId);
				if(!"".equals(result)){
					break;
				}
			}
		}
		return result;
	}
	 //逐个字符判断字符串是否全为数字
    public static boolean isNumeric(String str) {
        // Scans from the end; an empty string passes because the loop never runs.
        int i = str.length();
        while(--i >= 0){
            if (!Character.isDigit(str.charAt(i))) {
            	return false;
            }
        }
        return true;
	}
	/**
	 * 获取t_component,rt_component_res下的component_id.
	 */
	public String getNewcomponentID(Map paramsMap){
		// A replacement connection is stored back under "outDbConn", so later calls in the same
		// run reuse it.
		Connection outDbConn = (Connection)paramsMap.get("outDbConn");

		String newcomponentID=null;
		try {
			if (outDbConn == null || outDbConn.isClosed()) {
				outDbConn = new DBAccess().getConnectionFromDBA();
				paramsMap.put("outDbConn", outDbConn);
			}
			newcomponentID=createPrimaryKey(outDbConn,"t_component.component_id",1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return newcomponentID;
	}

	/**
	 * Reads the last value for the key, adds step, and stores both the new last value and the
	 * previous one as the start. E.g. Seq_LastSeq "41" with step 1 is updated to 42 and start 41,
	 * and "42" is returned; with no row, nothing is updated and "" is returned.
	 */
	public static String createPrimaryKey(Connection conn, String key, int step) throws SQLException {
		String getSeqSql = "select Seq_LastSeq from T_Seq where Seq_ID='"+key+"'";
		ResultSet rs = null;
		String value="";
		try{
			rs = DBUtils.executeQuery(conn, getSeqSql);
			if (rs.next()){
				int currentValue = Integer.parseInt(rs.getString("Seq_LastSeq"));
				int updatedValue = currentValue + step;
				String sqlupdate="update t_seq set Seq_LastSeq ='"+Integer.toString(updatedValue)+"',Seq_StartSeq='"+Integer.toString(currentValue)+"' where Seq_ID='"+key+"'";
				DBUtils.executeUpdate(conn, sqlupdate);
				value = Integer.toString(updatedValue);
			}
		}finally {
			DBUtils.closeRs(rs); 
		      
		}
		return value;
	}
/**
 * Builds a literal insert with res_id and component_id unquoted and RESERVED as a quoted single
 * space.
 */
public String insertIntoRt_Res(Element element){
	String inserttntoSql=null;
	inserttntoSql="insert into rt_component_res(RES_ID,COMPONENT_ID,RESERVED)values("
	+element.selectSingleNode("table[@name='rt_component_res']/res_id").getText()+","
	+element.selectSingleNode("table[@name='rt_component_res']/component_id").getText()+","
	+"'"+" "+"'"
	+")";
	Logger.debug(inserttntoSql);
	return inserttntoSql;
}

public Element getraqmessage(Element dbdElement,Map params){
	// Takes the first table/report_file, which comes from the t_component table because
	// rt_component_res has no such column.
	String report_file=dbdElement.selectSingleNode("table/report_file").getText();
	String res_id=null;
	ResultSet rs=null;
	try {
		if(report_file.indexOf("{")!=-1){
			JSONObject js=new JSONObject(report_file);
			report_file=js.getString("reportPath");
			// Reassembles the path around its last slash, which yields the same text when a slash
			// is present.
			report_file=report_file.substring(0,report_file.lastIndexOf("/"))+"/"+report_file.substring(report_file.lastIndexOf("/")+1 );
		}
		String sql="select * from t_res "
								+" where RES_SERVER_PATH like ?";
		// Example: "/rep/sub/12.raq" gives "%/rep/sub%12.raq%", which matches any t_res whose
		// server path contains both parts in that order.
		String pathPattern="%"+report_file.substring(0,report_file.lastIndexOf("/"))
								+"%"+report_file.substring(report_file.lastIndexOf("/")+1)+"%";
		Connection dbconnect = (Connection)params.get("conn");
		if(dbconnect==null||dbconnect.isClosed()){
			dbconnect=ConnectionManager.getCurrConnection();
		}
			PreparedStatement pstmt=dbconnect.prepareStatement(sql);
			pstmt.setString(1, pathPattern);
			rs=pstmt.executeQuery();
		    ResInfo ri=getResInfo(rs);
		    // Replaces the caller's "resInfo" entry, so RmResFacade.getRes builds the element of
		    // the matched report resource, and the map keeps it afterwards.
		    params.put("resInfo", ri);
		    rs.close();
		    pstmt.close();
	} catch (SQLException e) {
		e.printStackTrace();
	}catch (Exception e) {
		e.printStackTrace();
	}
	
	
	return RmResFacade.getRes(params);
}
/**
 * Assigns a fresh T_Seq component id to the first table's component_id and sets report_file to the
 * server path of the child res's t_res table.
 */
public Element getnewResIdandcomponent_id(Element t_Component,Map paramsMap){
	Element t_component_id=(Element)t_Component.selectSingleNode("table/component_id");
	Element report_file=(Element)t_Component.selectSingleNode("table/report_file");
	t_component_id.setText(getNewcomponentID(paramsMap));
	String Filepeth=t_Component.selectSingleNode("res/table[@name='t_res']/res_server_path").getText();
	report_file.setText(Filepeth);
	return t_Component;
}
/**
 * Every row overwrites the same object, so the last row wins; with no rows, the freshly
 * constructed ResInfo is returned unchanged.
 */
public ResInfo getResInfo(ResultSet rs) throws SQLException{
	ResInfo ri=new ResInfo();
	while(rs.next()){
		ri.setResID(rs.getInt("res_id"));
		ri.setResOrder(rs.getInt("res_order"));
		ri.setResFatherID(rs.getInt("res_fatherid"));
		ri.setResType(rs.getInt("res_type"));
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
		}
	return ri;
	}
/**
 * The Element overload trims its text; the Node overload below does not, and only the Node one is
 * chosen for raw selectSingleNode results.
 */
public String getTextFormElement(Element element){
	String rtnString="";
	if(element!=null){
		rtnString=element.getTextTrim();
	}
	return rtnString;
}
public String getTextFormElement(Node node){
	String rtnString="";
	if(node!=null){
		rtnString=node.getText();
	}
	return rtnString;
}
/**
 * Builds one placeholder per argument, e.g. three ids give "?,?,?", and none gives "".
 */
private String getSqlParam(String[] args){
	StringBuilder resIdsParam=new StringBuilder();
	for(int i=0;i<args.length;i++){
		resIdsParam.append("?");
		if(i<args.length-1) resIdsParam.append(",");
	}
	return resIdsParam.toString();
}

@Override
public List getSameLevelRes(Element element,Map params){
	List rtnList=new ArrayList();
	try {
		String filePath=getTextFormElement(element.selectSingleNode("table[@name='t_component']/report_file"));
		if(filePath.indexOf("compArray")!=-1){
		JSONObject js=new JSONObject(filePath);
		String compArray=js.getString("compArray");
		String[] compArrays=compArray.split(",");
		String resIdParams=getSqlParam(compArrays);
		String resSQL="select * from t_res where res_id in ("+resIdParams+")";
		List resInfoList=new ArrayList();
		resInfoList=RmResUtil.getOneFloorRes(resSQL, compArrays, conn, resInfoList);
		for(int i=0;i<resInfoList.size();i++){
			ResInfo ri=(ResInfo)resInfoList.get(i);
			// Each resource is passed through "resInfo", so the map is left holding the last one.
			params.put("resInfo", ri);
			Element e =RmResFacade.getRes(params);
			e = RmResFacade.getChildRes(ri.getResID()+"", e, params);
			rtnList.add(e);
		}
		}
	} catch (JSONException e) {
		e.printStackTrace();
	} catch (Exception e) {
		e.printStackTrace();
	}

return rtnList;
	
}
//修改CiteRelation资源间关系
private Element createRelationElement(Element element,String newResId){
	try {
		String filePath=getTextFormElement(element.selectSingleNode("table[@name='t_component']/report_file"));
		String childIds="";
		if(filePath.indexOf("compArray")!=-1){
			JSONObject js=new JSONObject(filePath);
			String compArray=js.getString("compArray");
			String[] compArrays=compArray.split(",");
			for(int i=0;i<compArrays.length;i++){
				childIds+=compArrays[i]+";";
			}
			childIds=childIds.substring(0, childIds.length()-1);
			RmResUtil.addElementAndSetText(element, "resChildRelation", childIds);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	return element;
}

/**
 * True when report_file mentions compArray, the same test used by getSameLevelRes and
 * createRelationElement.
 */
private boolean isMutilTabComp(Element element){
	boolean rtnFlag=false;
	String filePath=getTextFormElement(element.selectSingleNode("table[@name='t_component']/report_file"));
	if(filePath.indexOf("compArray")!=-1){
		rtnFlag=true;
	}
	return rtnFlag;
}

@Override
public List updateCiteRelation(ResRelationInfo rt, Map<String, String> names, Map paramsMap, List elementList){
	try {
	String resID = rt.getResId();
	for (int m = 0; m < elementList.size(); m++) {
		Element temp = (Element) elementList.get(m);
		Element tableEle = (Element) temp.selectSingleNode("table[@name='t_component']/report_file");
		if (resID.equals(temp.attributeValue("id"))&&tableEle!=null){
			String filePath=tableEle.getText();
			if(filePath.indexOf("compArray")!=-1){
				for (int i = 0; i < rt.getChildRes().size(); i++) {
					String sourceid = rt.getChildRes().get(i);
					String targetId = names.get(sourceid);
					if (targetId == null || "".equals(targetId)){
						
					}else{
						// The lookarounds keep partial matches out: with 12 mapped to 40, "12,123"
						// becomes "40,123". Ids without a mapping stay as they are.
						filePath=filePath.replaceAll("(?<![0-9])"+sourceid+"(?![0-9])", targetId);
					}
				}			
			}
			tableEle.setText(filePath);
		}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	
	return elementList;

}
}
