/* Stand-in for the platform's file reader interface. */
package com.ixrotor.utils;

import java.io.IOException;
import java.io.InputStream;

public interface IDataReader {
	/** The file's content, or null where the file is missing. */
	InputStream getInputStream(String path) throws IOException;
}
