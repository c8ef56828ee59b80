/* Stand-in for the report engine's cell area (a merged range). */
package com.runqian.report4.usermodel;

public class Area {
	private final int beginRow, beginCol, endRow, endCol;

	public Area(int beginRow, int beginCol, int endRow, int endCol) {
		this.beginRow = beginRow;
		this.beginCol = beginCol;
		this.endRow = endRow;
		this.endCol = endCol;
	}

	public boolean contains(int row, short col) {
		return row >= beginRow && row <= endRow && col >= beginCol && col <= endCol;
	}

	public String toString() {
		return beginRow + "," + beginCol + "," + endRow + "," + endCol;
	}
}
