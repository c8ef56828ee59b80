/* Stand-in for the platform's tree-view tree: the settings its nodes share. */
package com.ixrotor.common.treeview;

public class SynTree {
	private boolean multiSelect;
	private String srcId;

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public void setSrcId(String srcId) {
		this.srcId = srcId;
	}
}
