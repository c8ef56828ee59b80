/* Stand-in for the platform's file writer interface. */
package com.ixrotor.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public interface IDataWriter {
	OutputStream getOutputStream(String path) throws IOException;

	boolean fileExists(String path);

	void updateFileLastModifyTime(String path, Date time);
}
