/*
 * Reads and writes files through IDataReader and IDataWriter, sending every path through toFile,
 * which puts paths starting with "/mis2" under the application folder given by PathUtils and takes
 * other paths as they are. The static factories each return a new instance. writeFile copies one
 * stream into another and then closes both.
 */
package com.ixrotor.etl.action.rmres.util;

import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * 文件读写提供者：以"/mis2"开头的路径位于应用目录下，其余路径按原样作为文件路径
 */
public class IOProvider implements IDataReader, IDataWriter {

	public static IDataReader getInputProvider() {
		return new IOProvider();
	}

	public static IDataWriter getOutputWriter() {
		return new IOProvider();
	}

	private static File toFile(String path) {
		// The prefix stays in the result, so "/mis2/a.raq" becomes the application folder followed
		// by "/mis2/a.raq".
		if (path.startsWith("/mis2")) {
			return new File(PathUtils.getAppPhyPath() + path);
		}
		return new File(path);
	}

	public InputStream getInputStream(String path) throws IOException {
		File file = toFile(path);
		// A missing path or a folder gives null instead of an exception, so callers must check for
		// null.
		return file.isFile() ? new FileInputStream(file) : null;
	}

	public OutputStream getOutputStream(String path) throws IOException {
		File file = toFile(path);
		// Parent folders are created first so that writing into a folder that does not yet exist
		// succeeds.
		file.getParentFile().mkdirs();
		return new FileOutputStream(file);
	}

	public boolean fileExists(String path) {
		return toFile(path).exists();
	}

	public void updateFileLastModifyTime(String path, Date time) {
		toFile(path).setLastModified(time.getTime());
	}

	/** 复制全部字节并关闭两个流 */
	public static void writeFile(InputStream is, OutputStream os) throws IOException {
		// The finally block closes both streams even when reading or writing fails, so neither
		// stream can be used again after this call.
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) != -1) {
				os.write(buf, 0, n);
			}
		} finally {
			is.close();
			os.close();
		}
	}

	/**
	 * Makes the same copy as writeFile and closes both streams the same way.
	 */
	public static void writeRaqFile(InputStream is, OutputStream os) throws IOException {
		writeFile(is, os);
	}
}
