/* Stand-in for the report engine's sub-report setting: name, URL and URL type (0 path, 1 expression). */
package com.runqian.report4.usermodel;

public class SubReportConfig {
	String name;
	private String url;
	private byte urlType;

	public String getName() {
		return name;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public byte getURLType() {
		return urlType;
	}

	public void setURLType(byte urlType) {
		this.urlType = urlType;
	}
}
