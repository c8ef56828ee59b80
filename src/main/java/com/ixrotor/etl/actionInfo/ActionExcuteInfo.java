/*
 * Pairs one adapter with the description string it was registered under, and gives both back
 * through getters.
 */
package com.ixrotor.etl.actionInfo;

import com.ixrotor.etl.iadapterInfo.ISourceAdapter;

/**
 * 插件执行时的一个适配器及其描述
 */
public class ActionExcuteInfo {

	private ISourceAdapter adpter;
	private String description;

	public ActionExcuteInfo(String name, int type, ISourceAdapter adpter, String description) {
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
