/* Stand-in for the report engine's background picture setting. */
package com.runqian.report4.usermodel;

public class BackGraphConfig {
	private String urlOrClassName;

	public String getURLOrClassName() {
		return urlOrClassName;
	}

	public void setURLOrClassName(String urlOrClassName) {
		this.urlOrClassName = urlOrClassName;
	}
}
