/* Stand-in for the platform's resource-tree node, the cached form of a t_res row. */
package com.ixrotor.mis2.resourcetree;

public class ResourceInfo {
	private int resId;
	private int resFatherId;
	private int resType;
	private String resName;
	private String resDes;
	private String resPath;
	private String resServerPath;
	private String resCreator;
	private String resCreateDate;
	private String resModifyDate;
	private int resIsEncodePath;
	private int resOrder;
	private String resHasPostil;
	private int resIsAbsulute;
	private int resIsLeaf;
	private int resIsMenu;

	public int getResId() {
		return resId;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	public void setResFatherId(int resFatherId) {
		this.resFatherId = resFatherId;
	}

	public void setResType(int resType) {
		this.resType = resType;
	}

	public void setResName(String resName) {
		this.resName = resName;
	}

	public void setResDes(String resDes) {
		this.resDes = resDes;
	}

	public void setResPath(String resPath) {
		this.resPath = resPath;
	}

	public void setResServerPath(String resServerPath) {
		this.resServerPath = resServerPath;
	}

	public void setResCreator(String resCreator) {
		this.resCreator = resCreator;
	}

	public void setResCreateDate(String resCreateDate) {
		this.resCreateDate = resCreateDate;
	}

	public void setResModifyDate(String resModifyDate) {
		this.resModifyDate = resModifyDate;
	}

	public void setResIsEncodePath(int resIsEncodePath) {
		this.resIsEncodePath = resIsEncodePath;
	}

	public void setResOrder(int resOrder) {
		this.resOrder = resOrder;
	}

	public void setResHasPostil(String resHasPostil) {
		this.resHasPostil = resHasPostil;
	}

	public void setResIsAbsulute(int resIsAbsulute) {
		this.resIsAbsulute = resIsAbsulute;
	}

	public void setResIsLeaf(int resIsLeaf) {
		this.resIsLeaf = resIsLeaf;
	}

	public void setResIsMenu(int resIsMenu) {
		this.resIsMenu = resIsMenu;
	}

}
