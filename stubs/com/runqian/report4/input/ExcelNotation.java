/* Stand-in for the report engine's cell-name helper: row 1, column 2 is "B1". */
package com.runqian.report4.input;

public class ExcelNotation {
	public static String toExcelNotation(int row, short col) {
		String name = "";
		for (int c = col; c > 0; c = (c - 1) / 26) {
			name = (char) ('A' + (c - 1) % 26) + name;
		}
		return name + row;
	}
}
