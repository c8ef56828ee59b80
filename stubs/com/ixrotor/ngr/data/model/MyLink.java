/* Stand-in for the platform's hyperlink record, one row of t_hyperlink. */
package com.ixrotor.ngr.data.model;

public class MyLink {
	private String shortLink;
	private String linkName;
	private String linkUrl;
	private String linkDes;
	private int isRes;

	public String getShortLink() {
		return shortLink;
	}

	public void setShortLink(String shortLink) {
		this.shortLink = shortLink;
	}

	public String getLinkName() {
		return linkName;
	}

	public void setLinkName(String linkName) {
		this.linkName = linkName;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getLinkDes() {
		return linkDes;
	}

	public void setLinkDes(String linkDes) {
		this.linkDes = linkDes;
	}

	public int getIsRes() {
		return isRes;
	}

	public void setIsRes(int isRes) {
		this.isRes = isRes;
	}

}
