/* Stand-in for the report engine's graph settings of a graph cell. */
package com.runqian.report4.usermodel.graph;

public class GraphProperty {
	private String customParam;

	public String getCustomParam() {
		return customParam;
	}

	public void setCustomParam(String customParam) {
		this.customParam = customParam;
	}
}
