/* Stand-in for the platform's tree-view node. */
package com.ixrotor.common.treeview;

public class SynTreeNode {
	private final SynTree tree;
	private boolean hasChildren;
	private int nodeLevel;
	private String id;
	private String text;
	private String dispHtml;
	private String treeType;
	private String resType;

	public SynTreeNode(SynTree tree) {
		this.tree = tree;
	}

	public void setHasChildren(boolean hasChildren) {
		this.hasChildren = hasChildren;
	}

	public void setNodeLevel(int nodeLevel) {
		this.nodeLevel = nodeLevel;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setDispHtml(String dispHtml) {
		this.dispHtml = dispHtml;
	}

	public void setTreeType(String treeType) {
		this.treeType = treeType;
	}

	public void setResType(String resType) {
		this.resType = resType;
	}

	public String toString() {
		return "level " + nodeLevel + "  id " + id + "  " + text + "  " + resType + (hasChildren ? "  (folder)" : "");
	}
}
