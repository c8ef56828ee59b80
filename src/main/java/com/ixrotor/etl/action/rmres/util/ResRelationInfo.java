/*
 * Plain holder for one resource's id, numeric type, child resource ids and path.
 */
package com.ixrotor.etl.action.rmres.util;

import flex.messaging.io.ArrayList;

import java.util.List;

/**
 * 
 *@param  资源关系信息
 */
public class ResRelationInfo {

	private String resId;//资源编号
	private int  resType; //资源类型
	/**
	 * Starts as an empty list from flex.messaging.io, so getChildRes returns null only after
	 * setChildRes(null).
	 */
	private List<String> childRes = new ArrayList();//子资源
	private String res_path;//url
	
	
	public String getResId() {
		return resId;
	}
	public void setResId(String resId) {
		this.resId = resId;
	}
	public List<String> getChildRes() {
		return childRes;
	}
	public void setChildRes(List<String> childRes) {
		this.childRes = childRes;
	}
	public String getRes_path() {
		return res_path;
	}
	public void setRes_path(String res_path) {
		this.res_path = res_path;
	}
	public int getResType() {
		return resType;
	}
	public void setResType(int resType) {
		this.resType = resType;
	}
	
}
