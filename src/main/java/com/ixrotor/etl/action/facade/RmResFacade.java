/*
 * Builds and rewrites XML trees of resources. getAllRes gathers selected resources and their
 * descendants from t_res into an allRes document. modifyAllRes gives every element a new id,
 * parent and grade path under a target resource, and rmAllRes hands each element to its handler.
 * Per-type work is done by AbstractRmRes subclasses chosen by res_type through ResType.classMap.
 * paramsMap is the shared state: it carries the connection, replaced when null or closed, the
 * current resInfo and root element, and whatever the handlers store.
 */
package com.ixrotor.etl.action.facade;

import com.runqian.mis2.sysmanage.resmanage.domain.ResInfo;
import com.ixrotor.common.log.Logger;
import com.ixrotor.etl.action.rmres.AbstractRmRes;
import com.ixrotor.etl.action.rmres.util.DBUtils;
import com.ixrotor.etl.action.rmres.util.ResRelationInfo;
import com.ixrotor.etl.action.rmres.util.ResType;
import com.ixrotor.etl.action.rmres.util.RmResUtil;
import com.ixrotor.util.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class RmResFacade {
	
	/**返回xml文档*/
	public static Document getAllRes(List resList, Map paramsMap){
		// Ids already collected are skipped, so a resource selected twice or already added as a
		// sibling appears once at the top level.
		Document doc = DocumentFactory.getInstance().createDocument();
		Element rootElement = doc.addElement("allRes");
		
		List resIdList = new ArrayList();
		Logger.debug("选择迁移"+resList.size());
		for(int i=0;i<resList.size();i++){
			ResInfo ri = (ResInfo)resList.get(i);
			paramsMap.put("resInfo", ri);
			paramsMap.put("rootElement", rootElement);
			//获取节点资源树
			Element e = getRes(paramsMap);
			String tempResId = e.attributeValue("id");
			if(!resIdList.contains(tempResId)){
				resIdList.add(tempResId);
				e = getChildRes(ri.getResID()+"", e, paramsMap);
				
				int resType = ri.getResType();
				rootElement.add(e);
				
				AbstractRmRes rmRes = getRmResClassByType(resType);
				/*带出同级别的cube等  干掉他*/
				List elements = rmRes.getSameLevelRes(e, paramsMap);
				if(elements!=null){
					for(int j=0;j<elements.size();j++){
						Element ele = (Element)elements.get(j);
						if(!(ri.getResID()+"").equals(ele.attributeValue("id"))){
							tempResId = ele.attributeValue("id");
							if(!resIdList.contains(tempResId)){
								resIdList.add(tempResId);
								rootElement.add(ele);
							}
						}
					}
				}
				
				
			}
		}
		
		return doc;
	}
	
	/**返回修改好的xml文档*/
	public static Document modifyAllRes(Document doc, Map paramsMap){
		// The new grade path is the target's path plus the target id: path "1,5" and target 12
		// give "1,5,12", and an empty path gives "12".
		String targetResId = (String)paramsMap.get("targetResId");
		Connection outDbConn = (Connection)paramsMap.get("conn");
		
		Element rootElement = doc.getRootElement();
		List elementList = rootElement.elements();
		int elementCount = elementList.size();
		String newResId = "";
		try{
			if(outDbConn==null || outDbConn.isClosed()){
				outDbConn = ConnectionManager.getCurrConnection();
				paramsMap.put("conn", outDbConn);
			}
			String resGradePath = getTargetResGradePath(targetResId, outDbConn);
			if(resGradePath!=null && !resGradePath.equals("")){
				resGradePath = resGradePath+","+targetResId;
			}else{
				resGradePath = targetResId;
			}
			// A block sized to the number of top-level elements is reserved; modifyRes then counts
			// up by one from its first id.
			newResId = RmResUtil.getNewResId(outDbConn,elementCount);
			elementList = modifyRes(elementList, newResId, targetResId, resGradePath, paramsMap,null);
			
		}catch(SQLException e){
			e.printStackTrace();
		}
		
		return doc;
	}
	
	/**
	 * 以递归清除被替换的绝对路径
	 * @param doc
	 */
	public static void  rmAllRes(Document doc, Map paramsMap){
		Element rootElement = doc.getRootElement();
		List elementList = rootElement.elements();
		
		rmRes(elementList, paramsMap);
	}
	
	/**
	 * 真正去除绝对路径
	 * @param elementList
	 * @param paramsMap
	 */
	private static void rmRes(List elementList, Map paramsMap){
		// Depth-first: each element is handed to its type handler, then its res children are
		// processed the same way.
		for(int i=0;i<elementList.size();i++){
			Element element = (Element)elementList.get(i);
			Element resTypeElement = (Element)element.selectSingleNode("table/res_type");
			// res_type must be an integer, otherwise parsing throws.
			int resType = Integer.parseInt(resTypeElement.getTextTrim());
			AbstractRmRes rmRes = getRmResClassByType(resType);
			rmRes.rmResElement(element, paramsMap);
			List list = element.selectNodes("res");
			rmRes(list, paramsMap);
		}
	}
	
	public static Element getRes(Map params){
		ResInfo ri = (ResInfo)params.get("resInfo");
		int resType = ri.getResType();
		AbstractRmRes rmRes = getRmResClassByType(resType);
		
		return rmRes.getResAsElement(params);
	}
	
	public static Element getChildRes(String resId, Element element, Map paramsMap){
		Connection inDbConn = (Connection)paramsMap.get("conn");
		// The id is concatenated into the SQL. Each child is built and filled recursively before
		// it is attached, and any exception is printed, returning the element with the children
		// added so far.
		String resSQL = "select * from t_res where res_fatherid = '"+resId+"'";
		try{
			if(inDbConn==null || inDbConn.isClosed()){
				inDbConn = ConnectionManager.getCurrConnection();
				paramsMap.put("conn", inDbConn);
			}
			ResultSet rs = DBUtils.executeQuery(inDbConn, resSQL);
			List list = RmResUtil.getResInfoByRs(rs);
			Logger.debug(list.toString());
			for(int i=0;i<list.size();i++){
				ResInfo ri = (ResInfo)list.get(i);
				paramsMap.put("resInfo", ri);
				Element e = getRes(paramsMap);
				//将子资源的信息放到父资源上
				e=getChildRes(ri.getResID()+"", e, paramsMap);
				element.add(e);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return element;
	}
	
	/**由于BI的资源的递归，可能选了一个资源和它下面的子资源，因此如果选了A和A下下面的某个C，那么C就重复
	 * 初始状态为false，表示还没处理
	 * */
	private static void getResIdMap(List<Element> elementList, Map<String, Boolean> map){
		// Registers the id of every res element at every depth as not yet processed.
		for(int i=0;i<elementList.size();i++){
			Element element = elementList.get(i);
			if(element.getName().equals("res")){
				map.put(element.attributeValue("id"), false);
				getResIdMap(element.elements("res"), map);
			}
		}		
	}
	
	/**
	 * 修改资源，直接修改xml文档
	 * @param elementList 本级资源节点列表
	 * @param newResId 本级资源的第一个id
	 * @param parentResId 父资源id
	 * @param paramsMap 需要将本级资源的修改结果传递到同级资源（例如xmla添加到cube中，或者cube添加到xmla中）
	 * @return
	 */
	private static List modifyRes(List elementList, String newResId, String parentResId, String resGradePath, Map paramsMap, Map<String, Boolean> resIdMap){		
		
		// Maps old ids to new ids for this level only; updateSubResRefer uses it to repair
		// references.
		Map<String, String> names = new HashMap<String, String>();
		if(resIdMap==null){
			resIdMap = new HashMap<String, Boolean>();
			getResIdMap(elementList, resIdMap);
		}
		
		List<ResRelationInfo> hasChildResList = new ArrayList<ResRelationInfo>();
		
		for(int i=0;i<elementList.size();i++){
			Element element = (Element)elementList.get(i);
			
			String oldResId = element.attributeValue("id");
			// True means this id was already handled, e.g. A with child C and C also selected:
			// recursion under A marks C, so the top-level copy of C is removed and uses no new id.
			if(resIdMap.get(oldResId)){	//如果判断为重复资源，则需要将其在xml中删除
				element.getParent().remove(element);
			}else{
				Element resTypeElement = (Element)element.selectSingleNode("table/res_type");	
				int resType = Integer.parseInt(resTypeElement.getTextTrim());
				AbstractRmRes rmRes = getRmResClassByType(resType);
				try{
					element = rmRes.modifyResElement(element, newResId, parentResId, resGradePath, paramsMap);
					names.put(oldResId, newResId);
					
					ResRelationInfo resRelationInfo = getResRelationInfo(newResId, element, resType);
					if(resRelationInfo!=null){ 
						hasChildResList.add(resRelationInfo);
					}
					
				}catch(Exception e){
					e.printStackTrace();
				}
				//查看当前资源下面子结点，并调用本方法递归，替换相应的id
				List list = element.selectNodes("res");
				int elementCount = list.size();
				//步骤1：
				if(elementCount>0){
					Connection outDbConn = (Connection)paramsMap.get("conn");
					
					
					String subNewResId = "";
					try{
						if(outDbConn==null || outDbConn.isClosed()){
							outDbConn = ConnectionManager.getCurrConnection();
							paramsMap.put("conn", outDbConn);
						}
						//生成这个结点的子资源列表的newRessId
						subNewResId = RmResUtil.getNewResId(outDbConn,elementCount);
					}catch(SQLException e){
						e.printStackTrace();
					}
					String subParentResId = newResId;
					// For example, path "1,5,12" and new parent 300 give "1,5,12,300" for the
					// children.
					String subResGradePath = resGradePath+","+subParentResId;
					list = modifyRes(list, subNewResId, subParentResId, subResGradePath, paramsMap, resIdMap);
				}
				
				resIdMap.put(oldResId, true);
				//下一个本级结点的id
				newResId = String.valueOf(Integer.parseInt(newResId)+1);
				
			}//步骤1结束返回
			
			
		}
		//修改报表串和xmla读取cube名
		elementList = updateSubResRefer(hasChildResList, names, paramsMap, elementList);
		
		return elementList; 
		 
	}
	
	
	/**将修改过的本级url（或其他需要处理的隐含信息）封装到ResRelationInfo链表中，访问上级报表和子链表串时统一修改断开的引用*/
	private static ResRelationInfo getResRelationInfo(String newResId, Element element, int resType){
		
		// Returns null unless resChildRelation exists and is non-empty; "10;11" records children
		// 10 and 11 for the new id.
		Element childInfo = (Element)element.selectSingleNode("resChildRelation");
		ResRelationInfo resRelationInfo = new ResRelationInfo();

			Element resServerPathElement = (Element)element.selectSingleNode("table/res_server_path");
			String resServerPath = resServerPathElement.getTextTrim();
			resRelationInfo.setRes_path(resServerPath);
			resRelationInfo.setResId(newResId);
			resRelationInfo.setResType(resType);
			
		if(childInfo!=null){ 
			String childIds = childInfo.getTextTrim();
			if("".equals(childIds) || childIds==null){
				return null;
			}
			String[] _childIds = childIds.split(";");
			for(int j=0;j<_childIds.length;j++){
				resRelationInfo.getChildRes().add(_childIds[j]);
			}
			return resRelationInfo;
		}
		else{		//如果是叶子结点说明没有引用，直接忽视
			return null;
		}
	}
	
	/**修改UFR，XMLA等引用的语句*/
	private static List updateSubResRefer(List<ResRelationInfo> hasChildResList, Map<String, String> names, Map paramsMap, List elementList){
		// Runs after the whole level is renumbered, so names holds every old-to-new id pair of
		// that level when handlers repair references.
		for(int i=0;i<hasChildResList.size();i++){
			ResRelationInfo rt = hasChildResList.get(i);
			int resType = rt.getResType();
			
			AbstractRmRes rmRes = getRmResClassByType(resType);
			elementList = rmRes.updateCiteRelation(rt, names, paramsMap, elementList);
		}
		return elementList;
	}
	
	/**
	 * A non-numeric id or a missing row is printed and yields "", so modifyAllRes then uses the
	 * target id alone as the path.
	 */
	private static String getTargetResGradePath(String targetResId, Connection targetConn){
		String resGradePath = "";
		String querySQL = "select res_gradepath from t_res where res_id=?";
		try{
			
			PreparedStatement ps = targetConn.prepareStatement(querySQL);
			try{
				ps.setLong(1, Long.parseLong(targetResId.trim()));
				ResultSet rs = ps.executeQuery();
				rs.next();
				resGradePath = rs.getString("res_gradepath");
				rs.close();
			}finally{
				ps.close();
			}
		}catch(SQLException e){
			e.printStackTrace();
		}catch(NumberFormatException e){
			e.printStackTrace();
		}
		return resGradePath;
	}
	
	private static AbstractRmRes getRmResClassByType(int resType){
		// Creates a new handler on every call; an unknown type or a failed instantiation prints
		// the error and returns null.
		String className = (String)ResType.classMap.get(resType);
		AbstractRmRes rmRes = null;
		try{
			rmRes = 
				(AbstractRmRes)Class.forName(className).newInstance();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return rmRes;
	}

}
