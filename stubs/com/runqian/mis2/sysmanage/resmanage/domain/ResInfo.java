/* Stand-in for the platform's resource record, one row of t_res. */
package com.runqian.mis2.sysmanage.resmanage.domain;

public class ResInfo {
	private String resAlias;
	private String resCreateDate;
	private String resCreator;
	private String resDes;
	private int resDomainID;
	private int resFatherID;
	private String resGradePath;
	private int resHasArg;
	private String resHaspostil;
	private int resID;
	private int resIsAbsolute;
	private int resIsEncodePath;
	private int resIsInherit;
	private int resIsLeaf;
	private int resIsMenu;
	private String resModifyDate;
	private String resModifyuser;
	private String resName;
	private int resOpenWith;
	private int resOrder;
	private String resPath;
	private String resServerPath;
	private int resShowLeaf;
	private int resType;
	private String resUrlTarget;
	private int resappointResID;
	private int sysStatu;

	public String getResAlias() {
		return resAlias;
	}

	public void setResAlias(String resAlias) {
		this.resAlias = resAlias;
	}

	public String getResCreateDate() {
		return resCreateDate;
	}

	public void setResCreateDate(String resCreateDate) {
		this.resCreateDate = resCreateDate;
	}

	public String getResCreator() {
		return resCreator;
	}

	public void setResCreator(String resCreator) {
		this.resCreator = resCreator;
	}

	public String getResDes() {
		return resDes;
	}

	public void setResDes(String resDes) {
		this.resDes = resDes;
	}

	public int getResDomainID() {
		return resDomainID;
	}

	public void setResDomainID(int resDomainID) {
		this.resDomainID = resDomainID;
	}

	public int getResFatherID() {
		return resFatherID;
	}

	public void setResFatherID(int resFatherID) {
		this.resFatherID = resFatherID;
	}

	public String getResGradePath() {
		return resGradePath;
	}

	public void setResGradePath(String resGradePath) {
		this.resGradePath = resGradePath;
	}

	public int getResHasArg() {
		return resHasArg;
	}

	public void setResHasArg(int resHasArg) {
		this.resHasArg = resHasArg;
	}

	public String getResHaspostil() {
		return resHaspostil;
	}

	public void setResHaspostil(String resHaspostil) {
		this.resHaspostil = resHaspostil;
	}

	public int getResID() {
		return resID;
	}

	public void setResID(int resID) {
		this.resID = resID;
	}

	public int getResIsAbsolute() {
		return resIsAbsolute;
	}

	public void setResIsAbsolute(int resIsAbsolute) {
		this.resIsAbsolute = resIsAbsolute;
	}

	public int getResIsEncodePath() {
		return resIsEncodePath;
	}

	public void setResIsEncodePath(int resIsEncodePath) {
		this.resIsEncodePath = resIsEncodePath;
	}

	public int getResIsInherit() {
		return resIsInherit;
	}

	public void setResIsInherit(int resIsInherit) {
		this.resIsInherit = resIsInherit;
	}

	public int getResIsLeaf() {
		return resIsLeaf;
	}

	public void setResIsLeaf(int resIsLeaf) {
		this.resIsLeaf = resIsLeaf;
	}

	public int getResIsMenu() {
		return resIsMenu;
	}

	public void setResIsMenu(int resIsMenu) {
		this.resIsMenu = resIsMenu;
	}

	public String getResModifyDate() {
		return resModifyDate;
	}

	public void setResModifyDate(String resModifyDate) {
		this.resModifyDate = resModifyDate;
	}

	public String getResModifyuser() {
		return resModifyuser;
	}

	public void setResModifyuser(String resModifyuser) {
		this.resModifyuser = resModifyuser;
	}

	public String getResName() {
		return resName;
	}

	public void setResName(String resName) {
		this.resName = resName;
	}

	public int getResOpenWith() {
		return resOpenWith;
	}

	public void setResOpenWith(int resOpenWith) {
		this.resOpenWith = resOpenWith;
	}

	public int getResOrder() {
		return resOrder;
	}

	public void setResOrder(int resOrder) {
		this.resOrder = resOrder;
	}

	public String getResPath() {
		return resPath;
	}

	public void setResPath(String resPath) {
		this.resPath = resPath;
	}

	public String getResServerPath() {
		return resServerPath;
	}

	public void setResServerPath(String resServerPath) {
		this.resServerPath = resServerPath;
	}

	public int getResShowLeaf() {
		return resShowLeaf;
	}

	public void setResShowLeaf(int resShowLeaf) {
		this.resShowLeaf = resShowLeaf;
	}

	public int getResType() {
		return resType;
	}

	public void setResType(int resType) {
		this.resType = resType;
	}

	public String getResUrlTarget() {
		return resUrlTarget;
	}

	public void setResUrlTarget(String resUrlTarget) {
		this.resUrlTarget = resUrlTarget;
	}

	public int getResappointResID() {
		return resappointResID;
	}

	public void setResappointResID(int resappointResID) {
		this.resappointResID = resappointResID;
	}

	public int getSysStatu() {
		return sysStatu;
	}

	public void setSysStatu(int sysStatu) {
		this.sysStatu = sysStatu;
	}

}
