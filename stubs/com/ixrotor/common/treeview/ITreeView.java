/* Stand-in for the platform's tree-view interface, which the tree-view tag calls. */
package com.ixrotor.common.treeview;

import java.util.List;
import java.util.Map;

public interface ITreeView {
	List<SynTreeNode> getTreeNodes(Map paramMap);
}
