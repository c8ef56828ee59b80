package com.ixrotor.etl.actionInfo;

import com.ixrotor.etl.iadapterInfo.ISourceAdapter;

/**
 * 插件执行时的一个适配器及其别名、类型和描述
 */
public class ActionExcuteInfo {

	private String name;
	private int type;
	private ISourceAdapter adpter;
	private String description;

	public ActionExcuteInfo(String name, int type, ISourceAdapter adpter, String description) {
		this.name = name;
		this.type = type;
		this.adpter = adpter;
		this.description = description;
	}

	public ISourceAdapter getAdpter() {
		return adpter;
	}

	public String getDescription() {
		return description;
	}
}
