/* Stand-in for the report engine's picture inserted in a cell (type 0: a picture file by URL). */
package com.runqian.report4.usermodel;

public class CellGraphConfig extends BackGraphConfig {
	private byte type;

	public CellGraphConfig(byte type) {
		this.type = type;
	}

	public byte getType() {
		return type;
	}
}
